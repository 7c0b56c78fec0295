/*
 * Wraps remote gift-ticket and online-invitation services of the ocgcm and ocdpm apps behind typed
 * methods, each building a small JSON or map parameter and casting the dispatched reply. It also
 * runs local queries: the online-store ticket types usable at a branch (types for all branches
 * plus types assigned to that branch) feed a filter over one member's issued tickets. After an
 * invitation payment, afterTicketPaySuccess first builds tickets per type through
 * OlstoreTicketHelper, then creates a publish bill that gives each ticket its share of the paid
 * amount. It reports the bill and ticket ids only when both steps succeed.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.enums.ticket.DistributeScheme;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;

// 有关认筹邀约处理器
public class OlstoreTicketProcessor {

    private static Log logger = LogFactory.getLog(OlstoreTicketProcessor.class);

    /**
     * Each ticket-type query in this class adds this field equal to 1, so only types flagged for
     * the online store are considered.
     */
    private static final String KEY_ISONLINESTORE = "isonlinestore";

    // 查询礼券接口
    public JSONObject queryTicketInfoList(JSONObject jsonObject) {
        // Like the other wrappers below, this forwards the JSON unchanged to a service of the occ
        // cloud and casts the reply, so a reply of another type fails with ClassCastException.
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "queryTicketInfoList", new Object[]{jsonObject});
    }

    // 查询礼券详情接口
    public JSONObject queryTicketInfoDetail(JSONObject jsonObject) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "queryTicketInfoDetail", new Object[]{jsonObject});
    }

    // 礼券赠送接口
    public JSONObject ticketInfoGift(JSONObject jsonObject) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "ticketInfoGift", new Object[]{jsonObject});
    }

    // 礼券兑付接口
    public JSONObject ticketInfoPay(JSONObject jsonObject) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "ticketInfoPay", new Object[]{jsonObject});
    }

    // 礼券退款接口
    public JSONObject ticketInfoRefund(JSONObject jsonObject) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "ticketInfoRefund", new Object[]{jsonObject});
    }

    // 根据门店id查询认筹邀约List
    public List<JSONObject> getOlinvitationByStoreId(long storeId) {
        // The reply is cast to a raw List, so element types are not checked here; callers that
        // read entries as JSONObject depend on what the service returns.
        return (List) DispatchServiceHelper.invokeBizService("occ", "ocdpm",  "OlinvitationService", "getOlinvitationByStoreId", new Object[]{storeId});
    }

    // 根据认筹ID查询认筹邀约
    public JSONObject getOlinvitationById(long olinvitationId) {
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdpm", "OlinvitationService", "getOlinvitationById", new Object[]{olinvitationId});
    }


    // 礼券发放并发售
    public JSONObject distributeAndPublish(JSONObject jsonObject){
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "distributeAndPublish", new Object[]{jsonObject});
    }


    // 制券
    public JSONObject buildTicketInfo(HashMap hashMap){
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "buildTicketInfo", new Object[]{hashMap});
    }

    // 创建礼券发售单
    public JSONObject publish(JSONObject jsonObject){
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketPublishService", "publish", new Object[]{jsonObject});
    }


    // 顾客认筹搜索
    public DynamicObject[] queryFromOnlineInvitation(JSONObject jsonObject) {
        return (DynamicObject[]) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketTypeService", "queryFromOnlineInvitation", new Object[]{jsonObject});
    }


    // 在线门店领券记录列表
    public DynamicObject[] queryTicketOrderList(JSONObject jsonObject) {
        return (DynamicObject[])DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketPublishService", "queryList", new Object[]{jsonObject});
    }

    // 领券记录详情
    public DynamicObject queryTicketOrderDetail(long id) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        // Only the id is sent, wrapped in a JSON object under the key id.
        return (DynamicObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketPublishService", "queryDetail", new Object[]{jsonObject});
    }

    public JSONObject recycleTicketOrder(JSONObject param) {
        // Forwards param unchanged to the recycle service of TicketRecycleService and returns its
        // reply.
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketRecycleService",  "recycle", new Object[]{param});
    }


    // 认筹列表查询
    public JSONObject queryReceiveTicketList(long vipID, long branchId, int pageIndex, int pageSize) {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("vipid", Long.valueOf(vipID));
        jsonParam.put("branchId", Long.valueOf(branchId));
        jsonParam.put("schemecategory", DistributeScheme.ONLINE_ACTIVITY.getName());
        jsonParam.put("orderby", "audittime desc");
        // The caller's page index is shifted down by one, so page 1 is sent as index 0; results
        // are also limited to online-activity schemes and ordered by audit time, newest first.
        jsonParam.put("pageindex", Integer.valueOf(pageIndex - 1));
        jsonParam.put("pagesize", Integer.valueOf(pageSize));
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketDistributeService", "queryListFromOnLineStore", new Object[] { jsonParam });
    }



    // 认筹详情查询
    public JSONObject queryReceiveTicketDetail(long schemeID, long vipID) {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("vipid", Long.valueOf(vipID));
        jsonParam.put("id", Long.valueOf(schemeID));
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketDistributeService", "queryDetailFromOnLineStore", new Object[] { jsonParam });
    }

    // 单条领取
    public JSONObject receiveTicket(long vipID,long schemeID,long branchId)  {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("vipid", Long.valueOf(vipID));
        jsonParam.put("ticketdistributeid", Long.valueOf(schemeID));
        jsonParam.put("branchId", Long.valueOf(branchId));
        // The scheme id travels under the key ticketdistributeid, together with the member and the
        // branch.
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketDistributeService", "distribute", new Object[] { jsonParam });
    }

    // 获取赠品
    public JSONObject queryGiftListForTicket(long ticketId,long branchid,int pageIndex,int pageSize)  {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("id", Long.valueOf(ticketId));
        jsonParam.put("branchid", branchid);
        // pageIndex is passed as given, unlike queryReceiveTicketList which subtracts one, so
        // callers must use the index base this service expects.
        jsonParam.put("pageindex", Integer.valueOf(pageIndex));
        jsonParam.put("pagesize", Integer.valueOf(pageSize));
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "queryGiftListForTicket", new Object[] { jsonParam });
    }

    // 根据POS销售单激活礼券
    public JSONObject activateByPosSaleOrder(long saleOrderId)  {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("possaleorderid", saleOrderId);
        return (JSONObject)DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService", "activateByPosSaleOrder", new Object[] { jsonObject });
    }


    /**
     * 获取会员在在线门店可用礼券类型下的礼券
     * @param branchId 门店id
     * @return 礼券
     */
    public Map<Object,DynamicObject> getTicketInfoByBranchId(long branchId, String ticketStatus, long memberId) {
        // Ticket types come from the branch lookup below; a ticket must also have status C, enable
        // 1, cancelstatus A, the requested ticket status and memberId as vipid.
        List<Long> ticketTypeIds = this.getTicketTypeIdByBranchId(branchId);
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_ticketinfo");
        // Every field of the ticket entity is selected, so the returned objects are fully loaded.
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("ticketstatus", "=", ticketStatus);
        qFilter.and("vipid", "=", memberId);
        qFilter.and("cancelstatus", "=", "A");
        qFilter.and("tickettypeid.id", "in", ticketTypeIds);
        // Results come through the data cache, in the map form loadFromCache returns.
        return BusinessDataServiceHelper.loadFromCache("ocdbd_ticketinfo", StringUtils.join(fieldKeys, ','), qFilter.toArray());
    }

    /**
     * 获取在线门店可用的礼券类型id
     * @param branchId 门店id
     * @return 礼券类型id
     */
    private List<Long> getTicketTypeIdByBranchId(long branchId) {
        // Both lookups append to this one list, so it ends up as the union of types for all
        // branches and types assigned to this branch.
        List<Long> ticketTypeIds = new ArrayList<>();

        // 1.分配方式=所有门店
        this.getTicketTypeByAllBranchId(ticketTypeIds);
        // 2.分配方式=指定门店
        // 2.根据传入的门店获取门店是否启用
        this.getTicketTypeByAssignBranchId(ticketTypeIds, branchId);
        // distinct drops repeated ids and keeps first-seen order.
        return ticketTypeIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 1.分配方式=所有门店
     */
    private void getTicketTypeByAllBranchId(List<Long> ticketTypeIds) {
        QFilter filter = new QFilter("controlmethod", "=", "0");
        filter.and(KEY_ISONLINESTORE, "=", "1");
        // Full objects are loaded though only id is read; a type with control method 0 applies to
        // every branch, so branchId plays no part here.
        DynamicObject[] ticketTypeEntity = BusinessDataServiceHelper.load("ocdbd_ticketstype", "id", filter.toArray());
        Arrays.stream(ticketTypeEntity).forEach(x -> ticketTypeIds.add(Long.valueOf(x.getLong("id"))));
    }

    /**
     * 分配方式为1的在线门店礼券类型
     */
    private void getTicketTypeByPublishBranchId(List<Long> ticketTypeIds, long branchId) {
        // Same pattern as the all-branches lookup, but for control method 1 and through a plain
        // query instead of a full load.
        QFilter filter = new QFilter("controlmethod", "=", "1");
        filter.and(KEY_ISONLINESTORE, "=", "1");
        DynamicObjectCollection ticketTypeEntity = QueryServiceHelper.query("ocdbd_ticketstype",
                "id", filter.toArray(), "");
        ticketTypeEntity.stream().forEach(x -> ticketTypeIds.add(Long.valueOf(x.getLong("id"))));
    }

    /**
     * 1.分配方式=指定门店
     * @param ticketTypeIds
     * @param branchId
     */
    private void getTicketTypeByAssignBranchId(List<Long> ticketTypeIds, long branchId) {
        // 2.过滤出指定门店,根据传入的门店获取门店是否启用
        QFilter filter = new QFilter("controlmethod", "=", "2");
        filter.and(KEY_ISONLINESTORE, "=", "1");
        String selectFields = String.join(",", "id", "treeentryentity.branch as branch", "treeentryentity.isapply as isapply");
        // The query flattens the tree entries, giving one row per type and branch entry, so a type
        // appears once for every branch row it has.
        DynamicObjectCollection ticketTypeEntry = QueryServiceHelper.query("ocdbd_ticketstype", selectFields, filter.toArray(), "");
        // Example: type 7 with rows (branch 5, applied) and (branch 6, not applied) yields {7} for
        // branchId 5 and nothing for branchId 6; the set collapses several matching rows of one
        // type into one id.
        Set<Long> ticketTypeIdSet = ticketTypeEntry.stream().filter(s -> branchId == DynamicObjectUtil.getLong(s, "branch")
                && DynamicObjectUtil.getBoolean(s, "isapply")
        ).map(x -> DynamicObjectUtils.getLong(x, "id")).collect(Collectors.toSet());

        // 3.或的关系,合并
        if (null != ticketTypeIdSet && ticketTypeIdSet.size() > 0) {
            // Appending to the caller's list is what merges this result with the control-method-0
            // types.
            ticketTypeIds.addAll(ticketTypeIdSet);
        }
    }

    /**
     * 判断领券记录是否存在
     * @param schemeId
     * @param vipID
     * @return
     */
    public Boolean isHasOutstandingTicket(long schemeId,long vipID)  {
        QFilter filter = new QFilter("ticketsdistributeid","=",schemeId);
        filter.and("ticketstatus", "=", "P");
        filter.and("vipid", "=", vipID);
        // Only existence is checked, for a ticket of this scheme and member with ticket status P.
        return QueryServiceHelper.exists("ocdbd_ticketinfo",filter.toArray());
    }

    /**
     * 根据活动查询出领券记录
     * @param schemeId
     * @param vipID
     * @return
     */
    public long getTicketInfoIdByschemeId(long schemeId,long vipID)  {
        QFilter filter = new QFilter("ticketsdistributeid","=",schemeId);
        filter.and("ticketstatus", "=", "P");
        filter.and("vipid", "=", vipID);
        // Uses the same filter as isHasOutstandingTicket, and only one id comes back even when
        // several tickets match, so calling that method first tells whether a row exists.
        DynamicObject ticketInfo =  QueryServiceHelper.queryOne("ocdbd_ticketinfo", "id,ticketsdistributeid", filter.toArray());
        return DynamicObjectUtil.getLong(ticketInfo, "id");
    }



    /**
     * 认筹邀约支付成功逻辑
     * @param paramJson 请求参数
     * @return 发售单id及礼券id
     */
    public JSONObject afterTicketPaySuccess(JSONObject paramJson, DynamicObjectCollection ticketTypes) {
        logger.info("认筹邀约支付 afterTicketPaySuccess paramJson :" + JSON.toJSONString(paramJson));
        String outTradeNo = paramJson.getString("outTradeNo");
        String tradeNo = paramJson.getString("tradeNo");
        String totalrealamount = paramJson.getString("totalrealamount");
        Long payWayLong = paramJson.getLong("payWay");
        Long storeId = paramJson.getLong("customerId");
        // result stays empty unless both ticket creation and publishing succeed, so callers test
        // for billId to learn the outcome.
        JSONObject result = new JSONObject();
        // 封装制券参数
        HashMap hashMap = this.buildTicketInfoParam(storeId, paramJson, ticketTypes);
        logger.info("制券OlstoreTicketHelper.buildTicketInfo参数：" + hashMap);
        long start = System.currentTimeMillis();
        JSONObject jsonObject = OlstoreTicketHelper.buildTicketInfo(hashMap);
        logger.info("认筹邀约下单耗时统计  制券 OlstoreTicketHelper.buildTicketInfo consumes "+(System.currentTimeMillis()-start)+" 毫秒。");
        logger.info("制券OlstoreTicketHelper.buildTicketInfo ticketInfos结果：" + JSONObject.toJSONString(jsonObject));
        // 判断是否创建礼券成功
        if (jsonObject.getBoolean("success")) {
            JSONArray ticketInfos = jsonObject.getJSONArray("data");
            // 创建礼券发售单
            JSONObject publicParam = buildPublicParam(paramJson, storeId, ticketInfos, totalrealamount, ticketTypes);
            logger.info("创建礼券发售单OlstoreTicketHelper.buildPublicParam参数：" + publicParam);
            start = System.currentTimeMillis();
            JSONObject ticketResult = OlstoreTicketHelper.publish(publicParam);
            logger.info("认筹邀约下单耗时统计  创建发货单 OlstoreTicketHelper.publish consumes "+(System.currentTimeMillis()-start)+" 毫秒。");
            logger.info("创建礼券发售单OlstoreTicketHelper.publish结果：" + JSONObject.toJSONString(ticketResult));
            // The reply must contain code, and only the string success counts as a created bill.
            if (ticketResult.get("code").toString().equals("success")) {
                // Only the first bill id and the first ticket id are reported, even when several
                // tickets were made.
                String billId = ticketResult.getJSONArray("data").getJSONObject(0).getString("publishBillID");
                result.put("billId",billId);
                result.put("ticketInfoId",ticketInfos.getJSONObject(0).getString("id"));
            } else {
                logger.info("创建礼券发售单失败，原因：" + ticketResult.getString("message"));
            }
        } else {
            logger.info("制券OlstoreTicketHelper.buildTicketInfo结果是失败，原因：" + jsonObject.get("message"));
        }
        return result;
    }

    /**
     * 组装付款参数
     * @param totalrealamount 总金额
     * @param outTradeNo 订单号
     * @param TradeNo 银行交易号
     * @param storeId 门店id
     * @return 支付参数
     */
    private List<JSONObject> buildPaySuccessParam(String totalrealamount, String outTradeNo, String TradeNo, long storeId, DynamicObject payWay) {
        logger.info("生成认筹邀约支付流水参数, storeId：" + storeId);
        List<JSONObject> result = new ArrayList<>();
        // Returns one payment entry only when StringUtil.isNotNull accepts the order number, and
        // an empty list otherwise; the payment way type is loaded by a fixed id.
        if (StringUtil.isNotNull(outTradeNo)) {
            DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(960797054941170688L, "ocdbd_paywaytype");
            JSONObject params = new JSONObject();
            params.put("amount", totalrealamount);
            params.put("payWay", payWay);
            params.put("orderNo", outTradeNo);
            params.put("payWayType", payWayType);
            params.put("bankExchangeNo", TradeNo);
            params.put("salebranchid", storeId);
            result.add(params);
        }
        return result;
    }

    /**
     * 组装公共创建发售单参数
     * @param paramJson 请求参数
     * @param customerId 门店id
     * @return
     */
    private JSONObject buildPublicParam(JSONObject paramJson, long customerId, JSONArray ticketInfos, String totalrealamount,
            DynamicObjectCollection ticketTypes) {
        Long olinvitationId = paramJson.getLong("olinvitationId");

        // 获取发售人id
        String suMemberId = paramJson.getString("suMemberId");
        // memberId must be present in paramJson, because getLong's result is unboxed to long.
        long memberId = paramJson.getLong("memberId");

        // 判断是否为代开单，使用代开单单据类型
        String guideId = paramJson.getString("guideId");
        JSONObject object = new JSONObject();
        logger.info("buildPublicParam代认筹suMemberId：" + suMemberId+",guideId:"+guideId);
        // A non-blank suMemberId replaces memberId as the tickets' member and selects the other
        // bill type; for example, suMemberId 42 makes every ticket row carry vipid 42.
        if(org.apache.commons.lang3.StringUtils.isNoneBlank(suMemberId)){
            memberId = Long.parseLong(suMemberId);
            object.put("billtypeid", "1150528958178174976");
        }else{
            object.put("billtypeid", "1150524802763761664");
        }

        // The store's saleorg serves as both sales org and settlement org, and it must be numeric
        // for the operator lookup below.
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
        String orgId = storeInfo.getString("saleorg");
        logger.info("buildPublicParam olinvitationId:" + olinvitationId);
        object.put("org", orgId);
        object.put("localcurrencyid", 1);
        object.put("settlecurrencyid", 1);
        object.put("settleorgid", orgId);
        object.put("branchid", customerId);
        object.put("olinvitateid", olinvitationId);
        // 获取营业员
        long sysUserId = OlstoreUtil.getOperatorSysUserByCustomerId(Long.parseLong(orgId), customerId);
        object.put("salesmanid", guideId);
        // A non-empty guideId becomes the creator as well as the salesman, so it must parse as a
        // long; otherwise the store's operator user is the creator.
        object.put("creator", org.apache.commons.lang3.StringUtils.isNotEmpty(guideId)?Long.parseLong(guideId):sysUserId);

        List<JSONObject> list;
        if (!CollectionUtils.isEmpty(ticketInfos)) {
            list = new ArrayList<>(ticketInfos.size());
            // Each ticket's share of the total follows its type's amount, rounded to the cent, and
            // the last ticket takes the rest, so the shares sum to the total. For example, 100
            // over 3 tickets of one type gives 33.33, 33.33 and 33.34. totalrealamount must be a
            // numeric string, or the BigDecimal constructor throws.
            Map<Long, BigDecimal> typeAmounts = new HashMap<>();
            // A type repeated in ticketTypes keeps the amount of its last occurrence.
            ticketTypes.forEach(x -> typeAmounts.put(x.getLong("id"), x.getBigDecimal("amount")));
            BigDecimal typesAmount = BigDecimal.ZERO;
            for (int i = 0; i < ticketInfos.size(); i++) {
                // Each ticket adds its type's amount once, so two tickets of a type at 30 and one
                // at 40 give 100; every ticketTypeID must appear in ticketTypes or the lookup
                // yields null, and a zero sum makes the divide throw.
                typesAmount = typesAmount.add(typeAmounts.get(ticketInfos.getJSONObject(i).getLong("ticketTypeID")));
            }
            BigDecimal restAmount = new BigDecimal(totalrealamount);
            for (int i = 0; i < ticketInfos.size(); i++) {
                // Weighted example: total 50 with one ticket of a type at 30 and one at 70 gives
                // typesAmount 100, the first ticket gets 50*30/100 = 15.00 and the last takes the
                // remaining 35.
                BigDecimal realsaleamount = i == ticketInfos.size() - 1 ? restAmount : new BigDecimal(totalrealamount)
                        .multiply(typeAmounts.get(ticketInfos.getJSONObject(i).getLong("ticketTypeID")))
                        .divide(typesAmount, 2, BigDecimal.ROUND_HALF_UP);
                restAmount = restAmount.subtract(realsaleamount);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ticketid",ticketInfos.getJSONObject(i).getString("id"));
                jsonObject.put("vipid",memberId);
                jsonObject.put("realsaleamount",realsaleamount);
                jsonObject.put("tickettypeid",ticketInfos.getJSONObject(i).getString("ticketTypeID"));
                list.add(jsonObject);
            }
        } else {
            list = new ArrayList<>();
        }
        object.put("ticketInfoList", list);
        List<JSONObject> list1 = new ArrayList<>();
        JSONObject req = new JSONObject();
        // A single pay entry carries the whole amount, which equals the sum of the realsaleamount
        // shares.
        req.put("payamount", new BigDecimal(totalrealamount));
        list1.add(req);
        object.put("payinfolist", list1);
        return object;
    }

    /**
     * 组装制券参数
     * @param paramJson 请求参数
     * @param customerId 门店id
     * @param ticketTypes 礼券类型
     * @return
     */
    private HashMap buildTicketInfoParam(long customerId, JSONObject paramJson, DynamicObjectCollection ticketTypes) {
        // Entries are keyed by ticketinfo_ plus the type id, so there is one entry per type and a
        // repeated type replaces its earlier entry.
        HashMap<String, HashMap<String, Object>> result = new HashMap<>();
        // 获取认筹邀约项目id
        Long olinvitationId = paramJson.getLong("olinvitationId");
        // 获取发售人id
        String suMemberId = paramJson.getString("suMemberId");
        long memberId = paramJson.getLong("memberId");
        logger.info("buildTicketInfoParam代认筹suMemberId：" + suMemberId);
        // Uses the same member override as buildPublicParam, so the tickets' vipid matches the
        // vipid on the publish bill.
        if(org.apache.commons.lang3.StringUtils.isNoneBlank(suMemberId)){
            memberId = Long.parseLong(suMemberId);
        }
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
        String orgId = storeInfo.getString("saleorg");
        for (DynamicObject ticketType : ticketTypes) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("tickettypeid", ticketType.getLong("id"));
            // Each entry asks for qty tickets of the type in status NO_MAKE, priced at the type's
            // amount; buildPublicParam later uses the same amounts to weight the payment split.
            hashMap.put("qty", ticketType.getInt("qty"));
            hashMap.put("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
            hashMap.put("realsaleamount", ticketType.getBigDecimal("amount"));
            hashMap.put("vipid", memberId);
            hashMap.put("bizorgid", orgId);
            hashMap.put("comment", "线上门店-认筹邀约");
            hashMap.put("olinvitateid", olinvitationId);
            result.put("ticketinfo_" + ticketType.getString("id"), hashMap);
        }
        return result;
    }



}
