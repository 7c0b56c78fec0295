/*
 * Matches online-store promotion plans against a request, and sends or reverses the tickets and
 * points that a sales order earned. matchPromotion loads active online plans and keeps those whose
 * date, store and member checks pass. judgeMaterial then decides for each plan whether the
 * request's goods qualify, handing threshold checks to filterReqMaterialByWhole and its amount and
 * quantity variants, which rewrite the name and material list of the plan object they receive. On
 * the order side, executeOlstorePromotion and cancelOlstorePromotion gather point and ticket
 * promotion entries from the goods rows through doSendHandle. They pass these to
 * doPromotionTicketAndPointSend, which calls the remote ticket and point services through
 * doService.
 */
package kd.occ.ocpos.business.promotion;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleResultEntity;
import kd.occ.ocpos.common.enums.promotion.ApplyMaterialScopeEnum;
import kd.occ.ocpos.common.result.PlanResult;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.promotion.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc 门店线上营销专用工具类
 */

@SdkDeprecated
public class OlstorePromotionHelper {

    /**
     * Only doService writes to this logger; remote call failures are logged at info level instead
     * of being thrown.
     */
    private static final Log logger = LogFactory.getLog(OlstorePromotionHelper.class);

    /**
     * @param requestEntity
     * @return java.util.List<kd.occ.ocpos.common.entity.request.CxPromotionResultEntity>
     * @description 线上营销入口
     */

    public static List<CxPromotionResultEntity> matchPromotion(CxPromotionRequestEntity requestEntity) {
        List<CxPromotionResultEntity> resultList = new ArrayList<>();

        List<PlanEntity> allPromotion = queryAllPromotion();
        for (PlanEntity plan : allPromotion) {
            // Plans whose type name is outside the online set are skipped before any parameter
            // matching, so judgeMaterial only ever sees online types.
            if (!PromotionEnum.onlinePromotion().contains(plan.getTypeName())) {
                continue;
            }
            // Only bill date, store, member and member level come from the request; null is passed
            // for the last two match parameters.
            PlanResult planResult = PromotionFilterHelper.matchPlanParam(plan, requestEntity.getBillDate(), requestEntity.getStoreId(), requestEntity.getMemberId(), requestEntity.getMemberLevelId(), null, null);
            if (planResult.isResult()) {
                // A plan that passes the parameter check can still give null when its goods or
                // thresholds are not met, and such plans are dropped from the result.
                CxPromotionResultEntity result = judgeMaterial(requestEntity, plan);
                if (result != null) {
                    resultList.add(result);
                }
            }
        }

        return resultList;
    }


    private static List<PlanEntity> queryAllPromotion() {
        QFilter filter = new QFilter("billstatus", "=", "C");
        //必须审核且业务状态为进行中
        filter.and(new QFilter("promotestatus", "=", "B"));
        // Together with the status filters, this restricts the load to plans flagged for the
        // online store.
        filter.and(new QFilter("isonlinestoreprom", "=", true));
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdpm_promote");
        // Every field of ocdpm_promote is requested by name, so the loaded objects carry the whole
        // plan for buildPlanEntity.
        Object[] fieldKeys = type.getAllFields().values().stream().map(x -> x.getName()).toArray();
        DynamicObject[] promotionList = BusinessDataServiceHelper.load("ocdpm_promote",
                StringUtils.join(fieldKeys, ','),
                filter.toArray());


        // An empty load returns an empty list, so the loop in matchPromotion does nothing.
        if (promotionList.length == 0) {
            System.out.print("未匹配到促销方案");
            return new ArrayList<PlanEntity>();
        }
        return BuildParamHelper.buildPlanEntity(promotionList);
    }


    /**
     * Chooses one of four paths by material scope and the request's match flag. Whole-store with
     * match runs the threshold check on all request entries, and whole-store without match returns
     * the plan outright. Specific-material with match keeps the request entries that hit any plan
     * material and checks thresholds on them. Specific-material without match returns the plan if
     * the single matchMaterial hits any plan material. Any other scope falls through the switches
     * and gives null.
     */
    private static CxPromotionResultEntity judgeMaterial(CxPromotionRequestEntity requestEntity, PlanEntity plan) {
        CxPromotionResultEntity result = null;
        //根据商品信息判断是否满足促销方案
        ApplyMaterialScopeEnum applyMaterialScope = plan.getApplyMaterialScope();
        List<MaterialEntity> materialEntityList = plan.getMaterialEntityList();
        MaterialEntryEntity reqMaterial = requestEntity.getMatchMaterial();
        List<MaterialEntryEntity> materialEntryEntityList = requestEntity.getMaterialEntries();
        List<MaterialEntryEntity> filterMaterialList = new ArrayList<>();
        // These rules are used only by the paths that skip the threshold check; the threshold
        // paths build their own single-rule list.
        List<PromoteRuleResultEntity> promoteRuleList = BuildParamHelper.buildPromoteRule(plan, plan.getId());

        // Holds the ids of every request entry, used when the plan is returned without thresholds,
        // even if only some entries hit the plan.
        List<String> materialIdList = materialEntryEntityList.stream().map(MaterialEntryEntity::getMaterialId).collect(Collectors.toList());
        if (ApplyMaterialScopeEnum.AllMaterial == applyMaterialScope) {
            //全场商品满足多少才能返回
            if (requestEntity.getMatch()) {
                // Whole-store matching sums over all request entries, not just those that hit plan
                // materials.
                result = filterReqMaterialByWhole(plan, materialEntryEntityList, reqMaterial);
            } else {
                result = new CxPromotionResultEntity(plan, promoteRuleList, materialIdList);
            }
        } else {
            //判断是否一一命中
            if (requestEntity.getMatch()) {
                //判断满足条件的商品的交集
                for (MaterialEntryEntity materialEntryEntity : materialEntryEntityList) {
                    for (MaterialEntity material : materialEntityList) {
                        MaterialEntity matchMaterial = matchDetailMaterial(material, materialEntryEntity);
                        switch (applyMaterialScope) {
                            case SpecificMaterial:
                                // The contains check keeps a request entry from being added twice
                                // when it hits several plan materials, for example by both brand
                                // and category.
                                if (matchMaterial != null && !filterMaterialList.contains(materialEntryEntity)) {
                                    filterMaterialList.add(materialEntryEntity);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // When no entry hit any plan material, the threshold check runs on an empty list.
                result = filterReqMaterialByWhole(plan, filterMaterialList, reqMaterial);
            } else {
                //请求商品命中方案中任一商品即返回方案
                for (MaterialEntity material : materialEntityList) {
                    MaterialEntity matchMaterial = matchDetailMaterial(material, reqMaterial);
                    switch (applyMaterialScope) {
                        case SpecificMaterial:
                            if (matchMaterial != null) {
                                // Later hits rebuild the same result; the loop does not stop at
                                // the first match.
                                result = new CxPromotionResultEntity(plan, promoteRuleList, materialIdList);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on promotion way: 1 checks total amount and 2 checks total quantity. Any other
     * value leaves enough false, so the method returns null.
     */
    private static CxPromotionResultEntity filterReqMaterialByWhole(PlanEntity plan, List<MaterialEntryEntity> filterMaterialList, MaterialEntryEntity reqMaterial) {
        CxPromotionResultEntity result = null;
        List<PromoteRuleResultEntity> promoteRuleList = new ArrayList<>();
        List<String> materialIdList = filterMaterialList.stream().map(MaterialEntryEntity::getMaterialId).collect(Collectors.toList());
        boolean enough = false;
        if (plan.getPromotionWay() == 1) {
            enough = filterWholeAmount(plan, reqMaterial, filterMaterialList, promoteRuleList);
        } else if (plan.getPromotionWay() == 2) {
            enough = filterWholeNum(plan, reqMaterial, filterMaterialList, promoteRuleList);
        }

        //对当前规则是否满足进行赋值
        if (enough) {
            // On success the plan is narrowed to the qualifying entries, so the returned entity
            // describes only those goods.
            plan.setMaterialEntityList(BuildParamHelper.buildAllMaterial(filterMaterialList));
            //线上营销的方案名字取命中的规则名字
            if (promoteRuleList.size() > 0 && promoteRuleList.get(0) != null) {
                plan.setName(promoteRuleList.get(0).getPromoteRuleName());
            }

            result = new CxPromotionResultEntity(plan, promoteRuleList, materialIdList);
        }
        return result;
    }


    /**
     * Sums the qualifying amount with buildWholeAmount according to the plan's item range, then
     * tests every rule that has a positive target amount. Each rule met overwrites the previous
     * pick, so the last one met, in the order selectPromoteRuleList returns, wins. Example: with
     * rules of 100 and 200 and a whole amount of 250, both pass and index 1 is kept; at 150 only
     * index 0 is kept.
     */
    private static boolean filterWholeAmount(PlanEntity plan, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> materialEntryEntityList, List<PromoteRuleResultEntity> promoteRuleList) {
        boolean enoughAmount = false;
        /**
         * 1.根据发放维度获取商品的总价
         * 2.找到符合的条件
         * 3.判断是否满足条件
         */
        DynamicObject[] promotionRuleList = BuildParamHelper.selectPromoteRuleList(plan.getId());
        //当前无促销规则
        if (promotionRuleList.length == 0) {
            return enoughAmount;
        }
        BigDecimal wholeAmount = BuildParamHelper.buildWholeAmount(plan.getItemRange(), matchMaterial, materialEntryEntityList);
        PromoteRuleResultEntity promoteRuleResultEntity = null;
        for (int index = 0; index < promotionRuleList.length; index++) {

            DynamicObject promotionRule = promotionRuleList[index];
            // Rules with no positive target amount are never chosen on the amount path.
            if (promotionRule.getInt("targetamount") > 0) {
                //如果当前商品总价大于等于给定的价格，就赋值
                if (wholeAmount.compareTo(promotionRule.getBigDecimal("targetamount")) >= 0) {
                    //将规则赋值到对象上
                    promoteRuleResultEntity = buildCurrentPromoteRule(promotionRule, plan, index);
                    enoughAmount = true;
                }
            }
        }
        // Appends one element, either the chosen rule or null, which filterReqMaterialByWhole
        // reads at index 0.
        promoteRuleList.add(promoteRuleResultEntity);
        return enoughAmount;
    }


    /**
     * Counts the qualifying quantity with buildWholeNum, then checks each rule's targetqty and
     * bindpickqty separately; either one reached by the count selects that rule. Later rules
     * overwrite earlier picks. Example: with a count of 2, a rule with targetqty 3 fails on
     * targetqty, but if its bindpickqty is 2 it still matches.
     */
    private static boolean filterWholeNum(PlanEntity plan, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> materialEntryEntityList, List<PromoteRuleResultEntity> promoteRuleList) {

        boolean enoughNum = false;
        DynamicObject[] promotionRuleList = BuildParamHelper.selectPromoteRuleList(plan.getId());
        if (promotionRuleList.length == 0) {
            return enoughNum;
        }
        int wholeNum = BuildParamHelper.buildWholeNum(plan.getItemRange(), matchMaterial, materialEntryEntityList);

        PromoteRuleResultEntity promoteRuleResultEntity = null;

        for (int index = 0; index < promotionRuleList.length; index++) {

            //多规则判断
            DynamicObject promotionRule = promotionRuleList[index];
            int targetQty = promotionRule.getInt("targetqty");
            int bindPickQty = promotionRule.getInt("bindpickqty");
            if (targetQty > 0) {
                //满足条件
                if (wholeNum >= targetQty) {
                    promoteRuleResultEntity = buildCurrentPromoteRule(promotionRule, plan, index);
                    enoughNum = true;
                }
            }

            // This is checked independently of targetQty, so a rule that passes both is built
            // twice, with the same result.
            if (bindPickQty > 0) {
                //满足条件
                if (wholeNum >= bindPickQty) {
                    promoteRuleResultEntity = buildCurrentPromoteRule(promotionRule, plan, index);
                    enoughNum = true;
                }
            }
        }
        promoteRuleList.add(promoteRuleResultEntity);
        return enoughNum;
    }

    /**
     * Compares one plan material with one request entry according to the plan material's type:
     * material, brand, category or unit, each delegated to MaterialConditionHelper. Returns the
     * plan material on a hit and null otherwise; any other type never matches.
     */
    private static MaterialEntity matchDetailMaterial(MaterialEntity material, MaterialEntryEntity matchMaterial) {

        switch (material.getType()) {
            case Material:
                if (MaterialConditionHelper.materialEqual(material, matchMaterial)) {
                    return material;
                }
                break;
            case MaterialBrand:
                if (MaterialConditionHelper.materialBrandEqual(material, matchMaterial)) {
                    return material;
                }
                break;
            case MaterialCategory:
                if (MaterialConditionHelper.materialClassEqual(material, matchMaterial)) {
                    return material;
                }
                break;
            case MaterialUnit:
                if (MaterialConditionHelper.materialUnitEqual(material, matchMaterial)) {
                    return material;
                }
                break;
            default:
                break;
        }
        //都不满足，不能返回
        return null;
    }

    /**
     * The material ids must be equal, while the unit and auxiliary ids act as wildcards when empty
     * on either side. Example: an empty request unit against a set plan unit counts as a match,
     * but request unit A against plan unit B does not.
     */
    public static boolean materialEqual(MaterialEntity material, String materialId, String auxId, String unitId) {
        if (!material.getObjectId().equals(materialId)) {
            return false;
        }
        boolean isUnitId = CommonUtils.isEqualObjId(unitId, material.getMaterialUnitId());
        // The equality result is overridden to true when either side is empty, so emptiness wins
        // over a mismatch.
        if (CommonUtils.isEmpty(unitId) || StringUtils.isEmpty(material.getMaterialUnitId())) {
            isUnitId = true;
        }
        boolean isAuxId = CommonUtils.isEqualObjId(auxId, material.getAuxId());
        if (CommonUtils.isEmpty(auxId) || StringUtils.isEmpty(material.getAuxId())) {
            isAuxId = true;
        }
        return (isUnitId && isAuxId);

    }


    /**
     * Builds a result entity from one rule. The name and group gifts are filled by
     * BuildParamHelper first, with the rule's index passed for naming, and then the scalar rule
     * fields are copied across.
     */
    private static PromoteRuleResultEntity buildCurrentPromoteRule(DynamicObject promotionRule, PlanEntity plan, int index) {
        PromoteRuleResultEntity promoteRuleResultEntity = new PromoteRuleResultEntity();
        BuildParamHelper.buildOnlinePromotionName(plan, promotionRule, promoteRuleResultEntity, index);

        //组合营销的赠品
        BuildParamHelper.buildOnlineGroupGift(promotionRule, promoteRuleResultEntity);
        promoteRuleResultEntity.setPromoteRuleId(promotionRule.getString("id"));
        promoteRuleResultEntity.setTargetQty(promotionRule.getInt("targetqty"));
        promoteRuleResultEntity.setDiscount(promotionRule.getString("discount"));
        promoteRuleResultEntity.setBindPickQty(promotionRule.getInt("bindpickqty"));
        promoteRuleResultEntity.setItemGroup(promotionRule.getString("itemgroup"));
        promoteRuleResultEntity.setSendPointQty(promotionRule.getInt("pointsumqty"));
        promoteRuleResultEntity.setSendTicketQty(promotionRule.getInt("ticketsumqty"));
        promoteRuleResultEntity.setSumGiveQty(promotionRule.getInt("sumgiveqty"));


        // Amount fields are set only when present, and trailing zeros are stripped, so 50.00 is
        // stored as 5E+1 and 12.50 as 12.5.
        if (promotionRule.getBigDecimal("bindreduceamount") != null) {
            promoteRuleResultEntity.setBindReduceAmount(promotionRule.getBigDecimal("bindreduceamount").stripTrailingZeros());
        }

        if (promotionRule.getBigDecimal("targetamount") != null) {
            promoteRuleResultEntity.setTargetAmount(promotionRule.getBigDecimal("targetamount").stripTrailingZeros());
        }

        if (promotionRule.getBigDecimal("reductionamount") != null) {
            promoteRuleResultEntity.setReductionAmount(promotionRule.getBigDecimal("reductionamount").stripTrailingZeros());
        }

        return promoteRuleResultEntity;

    }

    /**
     * @param saleOrder
     * @return void
     * @description 根据销售单促销信息分录重算线上营销
     */
    public static void fillOlstorePromotion(DynamicObject saleOrder) {

        // Marks every promotion entry on the order for execution and then reruns the order's
        // promotion calculation. An order with no promotion entries is left untouched.
        DynamicObjectCollection promotionList = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"promotionentity");
        if (CollectionUtils.isEmpty(promotionList)) {
            return;
        }

        for (DynamicObject promotion : promotionList) {
            promotion.set("execute", Boolean.TRUE);
        }
        SaleorderPromotionHelper.executePromotionCalcRule(saleOrder);
    }

    /**
     * @param saleOrder
     * @return void
     * @description 执行门店线上营销赠送
     */
    public static void executeOlstorePromotion(DynamicObject saleOrder) {

        //赠送礼券需要的礼券信息
        List<DynamicObject> lstSendTicket = new ArrayList<>(saleOrder.getDynamicObjectCollection("ticketsendentity"));
        //赠送积分的积分信息
        List<DynamicObject> lstSendPoint = new ArrayList<>(saleOrder.getDynamicObjectCollection("sendintegralentity"));
        // The lists start as copies of the order's own ticketsendentity and sendintegralentity
        // rows, so doSendHandle's additions do not change the order's collections. Both sources
        // are then sent together.
        doSendHandle(saleOrder, lstSendPoint, lstSendTicket);
        //调用线上营销赠送礼券
        doPromotionTicketAndPointSend(saleOrder, lstSendTicket, lstSendPoint,true);
    }

    public static void cancelOlstorePromotion(DynamicObject returnOrder){
        //赠送礼券需要的礼券信息
        List<DynamicObject> lstSendTicket = new ArrayList<>();
        //赠送积分的积分信息
        List<DynamicObject> lstSendPoint = new ArrayList<>();
        // Starts from empty lists, so only the promotion entries on the return's goods rows drive
        // the reversal.
        doSendHandle(returnOrder, lstSendPoint, lstSendTicket);
        //调用线上营销退回礼券和积分
        doPromotionTicketAndPointSend(returnOrder, lstSendTicket, lstSendPoint,false);
    }

    /**
     * Appends into the caller's lists. The point list comes before the ticket list here, the
     * reverse of the order used by doPromotionTicketAndPointSend.
     */
    private static void doSendHandle(DynamicObject saleOrder, List<DynamicObject> lstPromotionPoint, List<DynamicObject> lstPromotionTicket) {
        //销售单商品分录
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"goodsentryentity");
        // getPromoteSendList always puts both keys; the empty checks cover rows that produced
        // nothing.
        Map<String, List<DynamicObject>> lstMap = getPromoteSendList(docGoodsEntry);
        List<DynamicObject> sendIntegralEntity = lstMap.get("sendintegralentity");
        if (!CollectionUtils.isEmpty(sendIntegralEntity)) {
            lstPromotionPoint.addAll(sendIntegralEntity);
        }
        List<DynamicObject> ticketSendEntity = lstMap.get("ticketsendentity");
        if (!CollectionUtils.isEmpty(ticketSendEntity)) {
            lstPromotionTicket.addAll(ticketSendEntity);
        }
    }

    /**
     * 提取请求数据
     *
     * @param docGoodsEntry 销售单商品分录
     * @return 礼券、积分赠送数据集合
     */
    private static Map<String, List<DynamicObject>> getPromoteSendList(DynamicObjectCollection docGoodsEntry) {
        // Walks every goods row's salesorderpromote entries and merges the classification from
        // each row, skipping rows with no entries. Both keys are always present, possibly with
        // empty lists.
        Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
        List<DynamicObject> lstPointData = new ArrayList<>(0);
        List<DynamicObject> lstTicketData = new ArrayList<>(0);
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,"salesorderpromote");
            if (CollectionUtils.isEmpty(docPromotionEntry)) {
                continue;
            }
            List<DynamicObject> lstPromoteData = new ArrayList<>(docPromotionEntry);
            Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
            // No null check is needed because getPromoteTicketOrPointList always fills both keys.
            lstPointData.addAll(mapDataPromote.get("sendintegralentity"));
            lstTicketData.addAll(mapDataPromote.get("ticketsendentity"));
        }
        mapData.put("sendintegralentity", lstPointData);
        mapData.put("ticketsendentity", lstTicketData);
        return mapData;
    }


    /**
     * 获取礼券/积分列表
     *
     * @param docPromotionEntry 促销分录
     * @return 返回礼券/积分列表
     */
    private static Map<String, List<DynamicObject>> getPromoteTicketOrPointList(List<DynamicObject> docPromotionEntry) {
        // Sorts promotion entries by the number of their promotion type: three type numbers go to
        // the point list and three to the ticket list. Entries without a type, or with any other
        // number, are ignored.
        Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
        List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
        List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
        for (DynamicObject doPromotionEntry : docPromotionEntry) {
            DynamicObject doPromoteType = DynamicObjectUtils.getDynamicObject(doPromotionEntry,"promotiontypeid");
            if (ObjectUtils.isEmpty(doPromoteType)) {
                continue;
            }
            String promoteType = DynamicObjectUtils.getString(doPromoteType,"number");
            switch (promoteType) {
                case "PM-023":
                case "PM-034":
                case "PM-039":
                    // Within one call the contains check drops an entry that appears twice.
                    if (!lstPromotionPoint.contains(doPromotionEntry)) {
                        lstPromotionPoint.add(doPromotionEntry);
                    }
                    break;
                case "PM-025":
                case "PM-035":
                case "PM-037":
                    if (!lstPromotionTicket.contains(doPromotionEntry)) {
                        lstPromotionTicket.add(doPromotionEntry);
                    }
                    break;
                default:
                    break;
            }
        }

        mapData.put("sendintegralentity", lstPromotionPoint);
        mapData.put("ticketsendentity", lstPromotionTicket);
        return mapData;
    }

    /**
     * @param saleOrder
     * @param lstPromotionTicket
     * @param lstPromotionPoint
     * @param saleOption true为销售赠送，false为退货退回
     * @return void
     * @description 促销赠送或退回礼券和积分
     */
    public static void doPromotionTicketAndPointSend(DynamicObject saleOrder, List<DynamicObject> lstPromotionTicket, List<DynamicObject> lstPromotionPoint,boolean saleOption) {
        // Reads the header ids once. saleOption chooses gift or refund for tickets, and increase
        // or decrease for points.
        long billId = DynamicObjectUtils.getPkValue(saleOrder);
        String billNo = DynamicObjectUtils.getString(saleOrder,"billno");
        long orgId = DynamicObjectUtils.getPkValue(saleOrder,"bizorgid");
        long channelId = DynamicObjectUtils.getPkValue(saleOrder,"salebranchid");
        long memberId = DynamicObjectUtils.getPkValue(saleOrder,"member");
        long currencyId = DynamicObjectUtils.getPkValue(saleOrder,"currencyid");
        long modifierId = DynamicObjectUtils.getPkValue(saleOrder,"modifier");
        DynamicObjectCollection goodsEntryList=saleOrder.getDynamicObjectCollection("goodsentryentity");
        // The first goods row's source bill number picks the ticket action flows to reverse on a
        // return, so the bill needs at least one goods row.
        String sourceBillNo = goodsEntryList.get(0).getString("entrysrcbillno");
        ///调用赠送优惠券
        if (lstPromotionTicket.size() > 0) {
            // Each ticket entry becomes one map keyed tickets1, tickets2 and so on in list order,
            // and all of them go out in a single gift call.
            Map<String, HashMap<String, Object>> tickets = new HashMap<>(0);
            HashMap<String, Object> ticketInfo;
            int index = 0;
            if(saleOption){
                for (DynamicObject doPromotionTicket : lstPromotionTicket) {
                    index++;
                    ticketInfo = new HashMap<>(0);
                    ticketInfo.put("tickettypeid", DynamicObjectUtils.getPkValue(doPromotionTicket,"coupontype"));
                    ticketInfo.put("bizorgid", orgId);
                    // qty is the entry's promotsaleqty, so one entry may gift several tickets of
                    // its coupon type.
                    ticketInfo.put("qty", DynamicObjectUtils.getInt(doPromotionTicket,"promotsaleqty"));
                    ticketInfo.put("vipid", memberId);
                    ticketInfo.put("realsaleamount", BigDecimal.ZERO);
                    ticketInfo.put("gifterid", modifierId);
                    ticketInfo.put("giftorgid", orgId);
                    ticketInfo.put("giftbranchid", channelId);
                    ticketInfo.put("giftbillid", billId);
                    ticketInfo.put("giftbillno", billNo);
                    ticketInfo.put("ticketstatus", TicketStatusEnum.SEND.getName());
                    ticketInfo.put("comment", "零售开单促销赠送礼券");
                    tickets.put("tickets" + index, ticketInfo);
                }
                // The flag returned by doService is not read here, so a failed call leaves only a
                // log line.
                doService("occ", "ocgcm", "TicketInfoService", "gift", tickets);
            }else {
                //调用礼券退货信息
                List<String> ticketNoList = new ArrayList<>(16);
                // On a return, tickets are found through action flows whose billno equals the
                // source bill number, and their numbers are sent for refund.
                DynamicObject[] ticketFlowList = BusinessDataServiceHelper.load("ocgcm_ticketactionflow","id,ticketid",
                        new QFilter[]{new QFilter("billno","=",sourceBillNo)});
                for (DynamicObject ticketFlow : ticketFlowList) {
                    DynamicObject ticketInfos = ticketFlow.getDynamicObject("ticketid");
                    ticketNoList.add(ticketInfos.getString("number"));
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("billsource","ocgcm_ticketsreturn");
                jsonObject.put("numbers", ticketNoList.toArray());
                jsonObject.put("sourcebillid", DynamicObjectUtils.getPkValue(saleOrder));
                jsonObject.put("sourcebillno", DynamicObjectUtils.getString(saleOrder,"billno"));
                jsonObject.put("branchid", DynamicObjectUtils.getPkValue(saleOrder,"salebranchid"));
                jsonObject.put("orgid", DynamicObjectUtils.getPkValue(saleOrder,"bizorgid"));
                jsonObject.put("operatorid", CommonUtil.formatObejctToLong(RequestContext.get().getUserId()));
                doService("occ", "ocgcm", "TicketInfoService", "ticketInfoRefund", jsonObject);
                // The source order's gifted tickets are reset after the refund call whatever its
                // outcome.
                updateSendTicketStatus(saleOrder);
            }
        }
        if (lstPromotionPoint.size() > 0) {
            JSONObject jsonObject;
            // One point request is sent per entry, each with a fresh requestUuid and the current
            // server time.
            for (DynamicObject doPromotionPoint : lstPromotionPoint) {
                jsonObject = new JSONObject();
                jsonObject.put("requestUuid", UUID.randomUUID().toString());
                jsonObject.put("memberId", memberId);
                jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                jsonObject.put("pointBizTypeId", 1052237644077201408L);
                Map<Long, Integer> pointMap = new HashMap<>(2);
                // pointMap holds a single pair that maps the entry's point type id to its
                // promotsaleqty.
                pointMap.put(DynamicObjectUtils.getPkValue(doPromotionPoint,"pointtype"), DynamicObjectUtils.getInt(doPromotionPoint,"promotsaleqty"));
                jsonObject.put("pointMap", pointMap);
                jsonObject.put("orgId", orgId);
                jsonObject.put("channelId", channelId);
                jsonObject.put("srcBillId", billId);
                jsonObject.put("srcNo", billNo);
                jsonObject.put("srcBillEntityId", saleOrder.getDynamicObjectType().getName());
                jsonObject.put("transCurrencyId", currencyId);
                // The increase and decrease requests share the same payload and differ only in the
                // comment and the service method.
                if(saleOption){
                    jsonObject.put("comment", "零售开单促销赠送积分");
                    doService("occ", "ocric", "PointRightsService", "increaseAvailablePoint", jsonObject);
                }else {
                    jsonObject.put("comment", "零售退货退回赠送积分");
                    doService("occ", "ocric", "PointRightsService", "decreaseAvailablePoint", jsonObject);
                }
            }
        }
    }

    /**
     * @param cloudId     云标识
     * @param appId       应用标识
     * @param serviceName 服务名称
     * @param objParam    请求参数
     * @param functionName 方法名称
     * @return boolean
     */
    @Deprecated
    public static boolean doService(String cloudId, String appId, String serviceName,String functionName, Object objParam) {
        // Invokes a business service and reads its JSONObject reply by app. For ocgcm, success
        // means a success field equal to "true"; for ocric, a code of "0". Any other app always
        // gives false. A null reply, a failure reply, a non-JSONObject reply or any exception is
        // logged and gives false, so no exception reaches callers.
        boolean result = false;
        try {
            JSONObject jObj = (JSONObject) DispatchServiceHelper
                    .invokeBizService(cloudId, appId, serviceName, functionName, new Object[]{objParam});
            if (jObj == null) {
                logger.info("接口调用失败，返回结果：null");
            } else {
                if (StringUtils.equals("ocgcm", appId)) {
                    if (StringUtils.equals(jObj.getString("success"), "true")) {
                        result = true;
                    } else {
                        String message = jObj.getString("message");
                        logger.info("礼券接口调用失败，失败原因：" + message);
                        result = false;
                    }
                } else if (StringUtils.equals("ocric", appId)) {
                    if (StringUtils.equals(jObj.getString("code"), "0")) {
                        result = true;
                    } else {
                        String message = jObj.getString("message");
                        logger.info("积分接口调用失败，失败原因：" + message);
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        } catch (Exception ex) {
            logger.info("接口调用失败，失败原因：" + ex.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * @param saleReturn
     * @return void
     * @description 将原销售单赠送的礼券重置为未制作状态并清空会员
     */
    public static void updateSendTicketStatus(DynamicObject saleReturn) {
        // Follows sourcebillid back to the original sale order and finds the tickets whose
        // giftbillno equals that order's number. It loads them in full, sets the not-made status,
        // clears vipid and saves. Nothing happens when the source id is not positive or no ticket
        // is found.
        long sourceBillId = DynamicObjectUtils.getLong(saleReturn,"sourcebillid");
        if (sourceBillId > 0) {
            //原始销售单
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");

            QFilter qFilter = new QFilter("giftbillno", "=", DynamicObjectUtils.getString(saleOrder,"billno"));
            // The entity type is needed to load complete ticket objects, since the query below
            // returns only ids.
            DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("ocdbd_ticketinfo");
            DynamicObjectCollection docTicket = QueryServiceHelper.query("ocdbd_ticketinfo", "id", qFilter.toArray());
            if (docTicket == null || docTicket.size() == 0) {
                return;
            }
            List<Object> lstIds = new ArrayList<>(0);
            for (DynamicObject dynamicObject : docTicket) {
                Object o = DynamicObjectUtils.get(dynamicObject,"id");
                lstIds.add(o);
            }
            if (lstIds.size() > 0) {
                DynamicObject[] tickets = BusinessDataServiceHelper.load(lstIds.toArray(), type);
                if (tickets == null || tickets.length == 0) {
                    return;
                }
                for (DynamicObject ticket : tickets) {
                    // Status and member are reset together so a refunded ticket is left
                    // unassigned.
                    ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
                    ticket.set("vipid", null);
                }
                // 更新礼券状态
                SaveServiceHelper.update(tickets);
            }
        }
    }
}
