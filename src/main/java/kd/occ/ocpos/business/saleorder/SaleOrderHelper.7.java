package kd.occ.ocpos.business.saleorder;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.CreditFlowTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper {

    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

    /**
     * 按门店过滤礼券
     */
    public static List<DynamicObject> getTicketInfosByBranch(DynamicObject[] ticketInfos, long branchId) {
        List<DynamicObject> list = new ArrayList<>(ticketInfos.length);
        // A branch id of zero or less means no branch filter, and every ticket is returned in its
        // original order.
        if (branchId > 0) {
            for (DynamicObject ticketInfo : ticketInfos) {
                DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
                String ctrlMethod = DynamicObjectUtil.getString(ticketType, "controlmethod");
                long saleBranchId = DynamicObjectUtil.getPkValue(ticketInfo, "publishbranchid");
                DynamicObjectCollection branchs = DynamicObjectUtil.getDynamicObjectCollection(ticketType, "treeentryentity");

                // Control method "0" applies to every store, "1" only to the branch that published
                // the ticket, and "2" only to the branches listed on the ticket type.
                boolean applyAll = StringUtils.equals(ctrlMethod, "0");
                boolean isOutLineStore = DynamicObjectUtil.getBoolean(ticketType, "isoutlinestore");
                // When a branch is given, only ticket types flagged isoutlinestore can pass.
                // Others are dropped whatever their control method.
                if (isOutLineStore) {
                    boolean applyPublishStore = StringUtils.equals(ctrlMethod, "1") && saleBranchId == branchId;
                    boolean applyStore = StringUtils.equals(ctrlMethod, "2")
                            && branchs.stream().anyMatch(x -> DynamicObjectUtil.getPkValue(x, "branch") == branchId);
                    if (applyAll || applyPublishStore || applyStore) {
                        list.add(ticketInfo);
                    }
                }
            }
        } else {
            list = Arrays.stream(ticketInfos).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 按商品过滤礼券
     */
    public static List<DynamicObject> getTicketInfoByGoods(List<DynamicObject> lstTicketInfos, List<Long> lstGoods) {
        List<DynamicObject> list = new ArrayList<>(lstTicketInfos.size());
        // With no goods ids to match, every ticket passes through.
        if (!CollectionUtils.isEmpty(lstGoods)) {
            for (DynamicObject ticketInfo : lstTicketInfos) {
                DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
                boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
                DynamicObjectCollection goods = DynamicObjectUtil.getDynamicObjectCollection(ticketType, "tictgoodsentry");
                // A ticket type flagged isallgoods passes without looking at its goods rows.
                // Otherwise at least one of its goods must be in lstGoods.
                if (isAllGoods || goods.stream().anyMatch(x -> lstGoods.contains(DynamicObjectUtil.getPkValue(x, "goods")))) {
                    list.add(ticketInfo);
                }
            }
        } else {
            // The caller's own list comes back here, not a copy, so changing the result also
            // changes the input list.
            list = lstTicketInfos;
        }
        return list;
    }

    /**
     * 根据礼券使用方式获取单据抵扣总金额
     * 
     * @param saleOrder
     * @param doTicketType
     * @param usageMode
     * @return
     */
    public static BigDecimal calcGoodsAmount(DynamicObject saleOrder, DynamicObject doTicketType, String usageMode) {
        BigDecimal sumAmount = BigDecimal.ZERO;
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType, "tictgoodsentry");
        // If the order has no goods rows or the ticket type has no goods rows, no query runs and
        // the deduction total is zero.
        if (!ObjectUtils.isEmpty(docGoodsEntry) && !ObjectUtils.isEmpty(docTictGoods)) {
            // 商品分类id
            List<Long> lstGoodsClassifyId = new ArrayList<>();
            // <!--商品分类-->，如果有，使用商品的<!--商品分类-->匹配，没有为空
            docTictGoods.stream()
                .filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("goodsclassify")) > 0L)
                .forEach(p -> lstGoodsClassifyId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("goodsclassify"))));
            // 品牌
            List<Long> lstBrandId = new ArrayList<>();
            // <!--品牌-->，如果有，使用商品的<!--品牌-->匹配，没有为空
            docTictGoods.stream().filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("brand")) > 0L).forEach(p -> lstBrandId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("brand"))));
            // 商品
            List<Long> lstGoodsId = new ArrayList<>();
            // <!--指定商品--> 如果有，使用商品<!--商品-->匹配
            docTictGoods.stream().filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("goods")) > 0L).forEach(p -> lstGoodsId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("goods"))));
            QFilter filter = F7Utils.getEnableStatus();
            if (!ObjectUtils.isEmpty(lstGoodsId)) {
                filter.and("id", "in", lstGoodsId);
            }
            if (!ObjectUtils.isEmpty(lstGoodsClassifyId)) {
                filter.or("itemclassentity.goodsclasssid", "in", 0);
            }
            if (!ObjectUtils.isEmpty(lstBrandId)) {
                filter.or("itembrands", "in", 0);
            }
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
            String selectFields = ORMUtil.appendFieldsToStr(new String[] {"id"});
            DynamicObjectCollection itemData = QueryServiceHelper.query("ocdbd_iteminfo", selectFields, filter.toArray());
            // A goods row counts only when its goodsid is among the ids the item query returned.
            // Rows with no goods are skipped.
            for (DynamicObject doGoodsEntry : docGoodsEntry) {
                // 开单商品表体商品
                DynamicObject doGoods = DynamicObjectUtil.getDynamicObject(doGoodsEntry, "goodsid");
                if (doGoods != null
                    && itemData.stream().anyMatch(p -> p.getLong("id") == DynamicObjectUtil.getPkValue(doGoods))) {
                    // Usage mode "1" adds up balamount over every matching goods row, e.g. 30 + 20
                    // = 50. Any mode other than "1" or "2" matches rows but adds nothing, so the
                    // result stays zero.
                    if (StringUtils.equals("1", usageMode)) {
                        // - 抵扣金,累加匹配上商品的<!--分摊金额-->（balamount）
                        BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                        sumAmount = sumAmount.add(balAmount);
                    } else if (StringUtils.equals("2", usageMode)) {
                        // - 抵用金 取匹配上商品的<!--成交价--> (discountprice)
                        BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                        sumAmount = sumAmount.add(balPrice);
                        // Usage mode "2" stops at the first matching goods row and returns only
                        // its deal price. With matching rows priced 15 and 25 the result is 15,
                        // not 40.
                        return sumAmount;
                    }
                }
            }
        }
        return sumAmount;
    }

    /**
     * 礼券核销
     */
    private static JSONObject ticketPay(DynamicObject saleOrder, String[] lstTicketNo, String billFormId) {

        // Request body for the ticket pay service. The consuming org, branch, bill number and bill
        // id all come from the sale order, and the operator is the current user.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billsource", "ocgcm_ticketpay");
        jsonObject.put("numbers", lstTicketNo);
        jsonObject.put("consumeoperatorid", RequestContext.get().getCurrUserId());
        jsonObject.put("consumetime", TimeServiceHelper.now());
        jsonObject.put("consumeorgid",
                DynamicObjectUtil.getPkValue(DynamicObjectUtil.getDynamicObject(saleOrder, "bizorgid")));
        jsonObject.put("consumebranchid",
                DynamicObjectUtil.getPkValue(DynamicObjectUtil.getDynamicObject(saleOrder, "salebranchid")));
        jsonObject.put("consumebillno", DynamicObjectUtil.getString(saleOrder, "billno"));
        jsonObject.put("consumebillid", DynamicObjectUtil.getPkValue(saleOrder));
        jsonObject.put("entityname", billFormId);
        jsonObject.put("option", "1");
        jsonObject.put("opertype", "2");
        // The service result is returned as is, so callers must read its own success flag.
        JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "ticketInfoPay",
                jsonObject);
        return jsonResult;
    }
    
    private static JSONObject ticketRefund(DynamicObject saleOrder, List<String> lstTicketNo) {

        JSONObject jsonResult = new JSONObject();
        // An empty ticket list skips the remote refund and reports success with an empty message,
        // so callers can treat "nothing to refund" like a successful refund.
        if (!CollectionUtils.isEmpty(lstTicketNo)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("billsource", "ocgcm_ticketrefund");
            jsonObject.put("numbers", lstTicketNo.toArray());
            jsonObject.put("sourcebillid", DynamicObjectUtils.getPkValue(saleOrder));
            jsonObject.put("sourcebillno", DynamicObjectUtils.getString(saleOrder, "billno"));
            jsonObject.put("branchid", DynamicObjectUtils.getPkValue(saleOrder, "salebranchid"));
            jsonObject.put("orgid", DynamicObjectUtils.getPkValue(saleOrder, "bizorgid"));
            jsonObject.put("operatorid", RequestContext.get().getCurrUserId());
            jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "ticketInfoRefund",
                jsonObject);    
        } else {
            jsonResult.put("success", Boolean.TRUE);
            jsonResult.put("message", "");
        }
        
        return jsonResult;
    }

    
    /**
     * 信用账户核销
     * 
     * @param saleOrderId 
     * @param pay 
     * @return
     */
    private static JSONObject doCreditPay(Long saleOrderId, DynamicObject pay) {

        JSONObject jsonResult = new JSONObject();
        boolean isSuccess = true;
        String message = "";

        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(pay, "showamount");
        long creditAccountId = DynamicObjectUtils.getLong(pay, "creditaccountid");

        // 更新客户信用账户信息
        Map<String, Object> mResult = CreditMangageHelper.updateCreditActByCreditPay(creditAccountId, showAmount, saleOrderId);

        // The flow id comes back under "creditActionFlowid" and is handed on as
        // "creditactionflowid". It is set only on success.
        if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
            // 返回失败信息
            isSuccess = false;
            message = "信用账户更新失败。";
        } else {
            jsonResult.put("creditactionflowid", mResult.get("creditActionFlowid"));
        }
        jsonResult.put("success", isSuccess);
        jsonResult.put("message", message);

        return jsonResult;
    }

    /**
     * 按应收明细进行信用结算
     * 
     * @param saleOrder
     * @return
     */
    private static JSONObject doCreditReceipt(DynamicObject saleOrder) {

        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String message = "";

        // 应收明细
        DynamicObjectCollection docArEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "arentryentity");
        // With no receivable rows nothing is settled and the result is success.
        if (!ObjectUtils.isEmpty(docArEntry)) {
            // POS开单单据ID
            long billId = 0L;
            // 信用账户
            long creditAccountId = 0L;
            // 本次结算金额
            BigDecimal thisArSettleAmount = BigDecimal.ZERO;

            billId = DynamicObjectUtils.getPkValue(saleOrder);
            // Rows are settled one by one and the loop stops at the first failing row. Rows
            // settled before it keep their account updates, since nothing here reverses them.
            for (DynamicObject doItem : docArEntry) {

                // 信用账户首先检查是否存在
                creditAccountId = DynamicObjectUtils.getLong(doItem, "creditaccountid");
                // A row without a credit account fails the whole settlement, and the message names
                // that row's seq.
                if (creditAccountId == 0L) {
                    isSuccess = false;
                    message = String.format("应收明细第%s行,信用账户为空。", DynamicObjectUtils.getString(doItem, "seq"));
                    break;
                }

                long arSrcBillId = DynamicObjectUtils.getLong(doItem, "arsrcbillid");
                thisArSettleAmount = DynamicObjectUtils.getBigDecimal(doItem, "thisarsettleamount");

                // 更新账户信息
                Map<String, Object> mResult = CreditMangageHelper.updateCreditActByReCreditPay(creditAccountId, thisArSettleAmount.negate(), arSrcBillId,
                    CreditFlowTypeEnum.CREDIT_RETAIL_COLLECTION.getValue());

                if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
                    isSuccess = false;
                    message = String.format("应收明细第%s行,信用账户更新失败。", DynamicObjectUtils.getString(doItem, "seq"));
                    break;
                } else {
                    // 更新应收的已用信用额度
                    PaymentFlowHelper.updateRecCreditAmount(creditAccountId, arSrcBillId, thisArSettleAmount);
                }
            }
        }

        jsonObject.put("success", isSuccess);
        jsonObject.put("message", message);

        return jsonObject;
    }

    /**
     * 退货
     * 
     * @param billId
     * @param creditAccountId
     * @param settleAmount
     * @return
     */
    private static boolean doCreditReturnPay(long billId, long creditAccountId, BigDecimal settleAmount) {
        // Without a credit account (id 0 or less) nothing is updated and the return still reports
        // true. A failed update throws instead of returning false.
        if (creditAccountId > 0) {
            Map<String, Object> mResult = CreditMangageHelper.updateCreditActByReCreditPay(creditAccountId, settleAmount, billId,
                    CreditFlowTypeEnum.CREDIT_RETAIL_REJECT.getValue());
            if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
                throw new KDBizException("信用账户更新失败。");
            }
        }
        return true;
    }

    /**
     * 赠送礼券
     * 
     * @param saleOrder POS零售单主表
     * @param sendList 赠送礼券列表
     * @param initSaleOrder 源POS零售单
     */
    private static boolean sendTicket(String entityId, DynamicObject saleOrder, List<DynamicObject> sendList, DynamicObject initSaleOrder) {

        boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        boolean result;
        // The result is false when there is nothing to send or the order has no ticket send rows.
        // Otherwise it is the gift service's success flag.
        if (sendList != null && sendList.size() > 0) {
            int index = 0;

            String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
            // 运营组织
            long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            // 门店
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");

            // 修改人
            long modifierId = DynamicObjectUtils.getPkValue(saleOrder, "modifier");
            // 基础单据类型
            long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
            // POS零售单ID
            long posSaleOrderId = DynamicObjectUtils.getPkValue(saleOrder);
            // 礼券赠送分录
            DynamicObjectCollection docTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "ticketsendentity");
            // 非空校验
            if (CollectionUtils.isEmpty(docTicketEntry)) {
                return false;
            }
            Map<String, HashMap<String, Object>> tickets = new HashMap<>(0);
            for (DynamicObject doSendData : sendList) {
                boolean bIsExecute = DynamicObjectUtils.getBoolean(doSendData, "tisexecute");
                // 已执行的跳过，避免重复赠送礼券
                if (bIsExecute) {
                    continue;
                }

                // index grows only for rows not yet executed, so the keys run tickets1, tickets2
                // and so on without gaps even when some rows are skipped.
                index++;
                // 会员ID
                long memberId = DynamicObjectUtils.getPkValue(doSendData, "emember");
                HashMap<String, Object> ticketInfo = new HashMap<>(0);
                ticketInfo.put("tickettypeid", DynamicObjectUtils.getPkValue(doSendData, "tickettype"));
                ticketInfo.put("bizorgid", orgId);
                ticketInfo.put("qty", DynamicObjectUtils.getInt(doSendData, "qty"));
                ticketInfo.put("vipid", memberId);
                ticketInfo.put("realsaleamount", BigDecimal.ZERO);
                ticketInfo.put("gifterid", modifierId);
                ticketInfo.put("giftorgid", orgId);
                ticketInfo.put("giftbranchid", channelId);
                ticketInfo.put("giftbillno", billNo);
                ticketInfo.put("giftbillid", posSaleOrderId);
                ticketInfo.put("ticketstatus", TicketStatusEnum.SEND.getName());
                ticketInfo.put("comment", "零售开单手工赠送礼券");
                tickets.put("tickets" + index, ticketInfo);
            }

            // 礼券赠送
            JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "gift", tickets);
            result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
            if (result) {
                // 写后赠送成功
                for (DynamicObject doSendData : sendList) {
                    String seqKey = "seq";
                    int seq = DynamicObjectUtils.getInt(doSendData, "seq");
                    // 过号追缴且未标记不确认时，按源单礼券序号匹配分录
                    if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm) {
                        seqKey = "initicketseq";
                    }

                    String finalSeqKey = seqKey;
                    DynamicObject doTicketEntry = docTicketEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, finalSeqKey) == seq).findFirst().orElse(null);
                    // Execution flags and the executing bill id are written only for
                    // ocpos_saleorder. For other entities the gift still happens but nothing is
                    // marked.
                    if (doTicketEntry != null && StringUtils.equals(entityId, "ocpos_saleorder")) {
                        doTicketEntry.set("tisexecute", Boolean.TRUE);
                        doTicketEntry.set("ticketexebillid", posSaleOrderId);

                        Map<String, Object> mapValue = new HashMap<>(0);
                        mapValue.put("tisexecute", Boolean.TRUE);
                        mapValue.put("ticketexebillid", posSaleOrderId);

                        writeBackExeBillId(initSaleOrder, doTicketEntry, "ticketsendentity", mapValue, false);
                    }
                }

            } else {
                String message = jsonResult.get("message").toString();
                // Failures with an empty message are not logged.
                if (!StringUtils.isEmpty(message)) {
                    logger.info("零售开单赠送礼券,单号：" + billNo + "赠送失败，失败原因：" + message);
                }
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * 赠送积分
     * 
     * @param saleOrder 销售单主表
     * @param sendList 赠送积分列表
     * @param initSaleOrder 源POS零售单
     */
    private static boolean sendPoint(String entityId, DynamicObject saleOrder, List<DynamicObject> sendList, DynamicObject initSaleOrder) {

        boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        boolean result;
        if (sendList != null && sendList.size() > 0) {            
            JSONObject jsonObject = new JSONObject();

            // 零售开单表头内码，作为赠送积分接口的源单ID
            long saleOrderId = DynamicObjectUtils.getPkValue(saleOrder);
            // 单据编号，作为赠送积分接口的源单编码
            String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
            // 业务组织 作为积分赠送接口的业务组织ID
            long lOrgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            // 销售门店,作为积分赠送接口的渠道ID
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
            // 基础单据类型
            long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
            
            // 进件金额==应收合计
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");
            // 币别
            long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");
            // 积分赠送异常次数
            int errCnt = 0;
            
            DynamicObjectCollection docIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "sendintegralentity");

            // If the order has no point rows, nothing is sent and false is returned, even when
            // sendList has rows.
            if (CollectionUtils.isEmpty(docIntegralEntry)) {
                return false;
            }

            // Each pending row makes its own remote call. One failure is counted and the loop
            // moves on, so the other rows can still be credited.
            for (DynamicObject doSendIntegralEntry : sendList) {                
                // 是否实际执行积分，已执行的跳过，避免重复赠送
                boolean bIsExecute = DynamicObjectUtils.getBoolean(doSendIntegralEntry, "insisexecute");
                if (bIsExecute) {
                    continue;
                }

                // The same request object is reused, but every key is rewritten on each pass. A
                // fresh requestUuid keeps each row a separate request.
                jsonObject.put("requestUuid", UUID.randomUUID().toString());
                // 会员id
                jsonObject.put("memberId", DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmember"));
                // 交易时间
                jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                // 积分业务类型ID(固定内码)
                jsonObject.put("pointBizTypeId", 1052237644077201408L);
                // 积分Map(积分类型,积分值)
                Map<Long, Integer> pointMap = new HashMap<>(2);
                // Each call carries exactly one point type and its amount, taken from this row.
                pointMap.put(DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmempointtype"), DynamicObjectUtils.getInt(doSendIntegralEntry, "insintegral"));
                jsonObject.put("pointMap", pointMap);
                // 组织ID
                jsonObject.put("orgId", lOrgId);
                // 渠道ID
                jsonObject.put("channelId", channelId);
                // 源单ID
                jsonObject.put("srcBillId", saleOrderId);
                // 源单编号
                jsonObject.put("srcNo", billNo);
                // 源单单据标识
                jsonObject.put("srcBillEntityId", "ocpos_saleorder");
                // 进件金额
                jsonObject.put("transactionAmount", receivableAmount);
                // 进件币别ID
                jsonObject.put("transCurrencyId", currencyId);
                // 变动说明
                jsonObject.put("comment", "零售开单赠送积分");

                JSONObject jsonResult = CommonUtils.doService("occ", "ocric", "PointRightsService", "increaseAvailablePoint", jsonObject);
                boolean result1 = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                if (!result1) {
                    String message = jsonResult.get("message").toString();
                    if (!StringUtils.isEmpty(message)) {
                        logger.info("零售开单赠送积分,单号：" + billNo + "赠送失败，失败原因：" + message);
                    }
                    errCnt++;
                    continue;
                }
            
                String seqKey = "seq";
                int seq = DynamicObjectUtils.getInt(doSendIntegralEntry, "seq");
                // 过号追缴且未标记不确认时，按源单积分序号匹配分录
                if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm) {
                    seqKey = "inipointseq";
                }

                String finalSeqKey = seqKey;
                DynamicObject doIntegralEntry = docIntegralEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, finalSeqKey) == seq).findFirst().orElse(null);
                // Only ocpos_saleorder records the execution flag and bill id, so rows of other
                // entities may be sent again on a later call.
                if (doIntegralEntry != null && StringUtils.equals(entityId, "ocpos_saleorder")) {
                    doIntegralEntry.set("insisexecute", Boolean.TRUE);
                    doIntegralEntry.set("pointexebillid", saleOrderId);
                    Map<String, Object> mapValue = new HashMap<>(0);
                    mapValue.put("insisexecute", Boolean.TRUE);
                    mapValue.put("pointexebillid", saleOrderId);

                    writeBackExeBillId(initSaleOrder, doIntegralEntry, "sendintegralentity", mapValue, false);
                }
            }
            // True only when no call failed. Rows already executed are skipped and not counted, so
            // a list where every row was already done gives true.
            result = errCnt == 0;
        } else {
            result = false;
        }
        return result;
    }

}
