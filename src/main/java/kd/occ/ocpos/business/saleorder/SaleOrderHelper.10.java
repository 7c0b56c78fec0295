package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Helper for a sale order's promotion gifts: sends promotion tickets and points when an order is
 * opened, takes points back when goods are returned, and feeds gift values back into the source
 * order's discount amounts.
 */
@SdkDeprecated
public class SaleOrderHelper {

    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

    /**
     * 执行开单赠送票券及积分
     *
     * @param entityId
     * @param saleOrder
     * @param lstPromotionTicket
     * @param lstPromotionPoint
     */
    public static boolean doPromotionTicketAndPointSend(String entityId, DynamicObject saleOrder
        , List<DynamicObject> lstPromotionTicket, List<DynamicObject> lstPromotionPoint, DynamicObject initSaleOrder) {
        boolean result = false;
        String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
        try {
            long billId = DynamicObjectUtils.getPkValue(saleOrder);
            long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
            long memberId = DynamicObjectUtils.getPkValue(saleOrder, "member");
            long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");
            long modifierId = DynamicObjectUtils.getPkValue(saleOrder, "modifier");
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");
            DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
            if (CollectionUtils.isEmpty(docGoodsEntry)) return false;

            // A null list throws here, inside the try, so the failure is logged and the method
            // returns false.
            if (lstPromotionTicket.size() > 0) {
                //不做退货模式校验，直接赠送
                Map<String, HashMap<String, Object>> tickets = new HashMap<>(0);
                int index = 0;
                for (DynamicObject doPromotionTicket : lstPromotionTicket) {
                    // An entry already flagged isgift was sent before. Skipping it keeps a
                    // repeated run from gifting it twice.
                    boolean bIsExecute = DynamicObjectUtils.getBoolean(doPromotionTicket, "isgift");
                    if (bIsExecute) continue;
                    // The index counts only entries that are sent, so the keys stay consecutive.
                    // With three entries where the second is already gifted, the keys are tickets1
                    // and tickets2.
                    index += 1;
                    //票券
                    HashMap<String, Object> ticketInfo = new HashMap<>(0);
                    ticketInfo.put("tickettypeid", DynamicObjectUtils.getPkValue(doPromotionTicket, "coupontype"));
                    ticketInfo.put("bizorgid", orgId);
                    ticketInfo.put("qty", DynamicObjectUtils.getInt(doPromotionTicket, "promotsaleqty"));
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
                // All tickets go out in one call. On failure no entry is flagged, so a later run
                // sends every one of them again.
                JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "gift", tickets);
                result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                if (result) {
                    // Every ticket entry passed in is matched for flagging, including those
                    // skipped above as already gifted.
                    updatePromoteSendStatus(entityId, billId, docGoodsEntry, lstPromotionTicket, initSaleOrder);
                } else {
                    String message = jsonResult.get("message").toString();
                    if (!StringUtils.isEmpty(message))
                        logger.info("零售开单赠送礼券,单号：" + billNo + "赠送失败，失败原因：" + message);
                }
            }

            if (lstPromotionPoint.size() > 0) {
                // Points go out one service call per entry and each success is flagged on its own.
                // If one entry fails, the ones that succeeded stay marked.
                for (DynamicObject doPromotionPoint : lstPromotionPoint) {
                    boolean bIsExecute = DynamicObjectUtils.getBoolean(doPromotionPoint, "isgift");
                    if (bIsExecute) continue;
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    // A new request id is made for each entry, so every call is a separate
                    // request.
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    jsonObject.put("memberId", memberId);
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    //取积分赠送数量
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doPromotionPoint, "pointtype"), DynamicObjectUtils.getInt(doPromotionPoint, "promotsaleqty"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售开单促销赠送积分");
                    JSONObject jsonResult = CommonUtils.doService("occ", "ocric", "PointRightsService", "increaseAvailablePoint", jsonObject);
                    // The result is overwritten on each point call. The return value therefore
                    // reflects only the last service call made, and stays false when both lists
                    // are empty or every entry is skipped.
                    result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                    if (result) {
                        updatePromoteSendStatus(entityId, billId, docGoodsEntry, Collections.singletonList(doPromotionPoint), initSaleOrder);
                    } else {
                        String message = jsonResult.get("message").toString();
                        if (!StringUtils.isEmpty(message))
                            logger.info("零售开单赠送积分,单号：" + billNo + "赠送失败，失败原因：" + message);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("零售开单促销赠送积分礼券,单号：" + billNo + "赠送失败，失败原因：" + e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * 更新促销已赠送状态
     * @param entityId entityId
     * @param docGoodsEntry docGoodsEntry
     * @param lstPromotion lstPromotion
     */
    private static void updatePromoteSendStatus(String entityId, long billId, DynamicObjectCollection docGoodsEntry
            , List<DynamicObject> lstPromotion, DynamicObject initSaleOrder) {
        // Marks each goods row's promotion entries as gifted when they match a promotion that was
        // just sent. The same change is written back to the initial sale order.
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
            if (CollectionUtils.isEmpty(docPromotionEntry)) continue;
            for (DynamicObject doPromotionEntry : docPromotionEntry) {
                long promotionId = DynamicObjectUtils.getLong(doPromotionEntry, "promotionactid");
                long pointTypeId = DynamicObjectUtils.getPkValue(doPromotionEntry, "pointtype");
                long couponTypeId = DynamicObjectUtils.getPkValue(doPromotionEntry, "coupontype");
                String exeGoodsSeq = DynamicObjectUtils.getString(doPromotionEntry, "exegoodsseq");
                String iniExeGoodsSeq = DynamicObjectUtils.getString(doPromotionEntry, "iniexegoodsseq");
                // When an initial execution sequence exists it replaces the current one, so
                // matching uses the row sequence from the original order.
                if (!StringUtils.isEmpty(iniExeGoodsSeq)) exeGoodsSeq = iniExeGoodsSeq;
                String finalExeGoodsSeq = exeGoodsSeq;
                boolean isExist = lstPromotion.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
                        && DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
                        && DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId
                        && StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), finalExeGoodsSeq)
                        || StringUtils.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), finalExeGoodsSeq));
                // Entries are flagged only for the ocpos_saleorder entity. For any other entity id
                // this method changes nothing.
                if (isExist && StringUtils.equals(entityId, "ocpos_saleorder")) {
                    doPromotionEntry.set("isgift", true);
                    doPromotionEntry.set("promoteexebillid", billId);
                    // The same two values are mirrored onto the matching entry of the initial sale
                    // order.
                    Map<String, Object> mapValue = new HashMap<>(0);
                    mapValue.put("isgift", true);
                    mapValue.put("promoteexebillid", billId);
                    writeBackExeBillId(initSaleOrder, doPromotionEntry, "salesorderpromote", mapValue, true);
                }
            }
        }
    }

    /**
     * 退货成功后，扣减积分
     *
     * @param saleReturn        销售退货单
     * @param lstPromotionPoint 促销赠送积分
     */
    public static void deductPoint(String entityId, DynamicObject saleReturn, DynamicObject initSaleOrder, List<DynamicObject> updateBills,
                                   List<DynamicObject> lstSendPoint, List<DynamicObject> lstPromotionPoint) {
        try {
            // Only return and exchange bills take points back. Any other entity returns at once.
            if (!StringUtils.equals(entityId, BillTypeEnum.RETURN.getEntityId())
                    && !StringUtils.equals(entityId, BillTypeEnum.CHANGE.getEntityId())) return;
            if (initSaleOrder == null || CollectionUtils.isEmpty(updateBills)) return;
            long billId = DynamicObjectUtils.getPkValue(saleReturn);
            String billNo = DynamicObjectUtils.getString(saleReturn, "billno");
            long orgId = DynamicObjectUtils.getPkValue(saleReturn, "bizorgid");
            long branchId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
            long channelId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
            long memberId = DynamicObjectUtils.getPkValue(saleReturn, "member");
            long currencyId = DynamicObjectUtils.getPkValue(saleReturn, "currencyid");
            // The absolute value is used, so the service always receives a non-negative
            // transaction amount, whatever sign the return bill's amount has.
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleReturn, "receivableamount").abs();
            String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
            // Points are deducted only when the point return mode is the fixed-rules value or "1".
            // Any other mode leaves points untouched.
            if (!StringUtils.equals(pointReturnMode, ReturnModelEnum.FixedRules.getValue())
                    && !StringUtils.equals(pointReturnMode, "1")) return;

            DynamicObjectCollection docGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
            if (CollectionUtils.isEmpty(docGoodsEntryCollection)) return;
            DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
            if (CollectionUtils.isEmpty(iniGoodsEntryCollection)) return;
            List<Long> lstPointTypeId = new ArrayList<>(0);
            List<Long> lstGiftBillId = new ArrayList<>(0);
            Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
            Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<>(0);

            //获取积分赠送退货商品，及款取消本次退货积分类型、单号，作为层层向上的扣减依据
            SaleOrderHelper.checkSendEntry(initSaleOrder, saleReturn, "sendintegralentity", "pointexebillid",
                    "insmempointtype", "pointtype", "insintegral", "insgoodsseq", "pointrettype",
                    lstGiftBillId, seqSyncRetTypeValue, seqPromoteSyncRetTypeValue, lstPointTypeId, lstSendPoint, lstPromotionPoint);
            // With no point type or no gift bill id collected, nothing is written back and no
            // points are deducted.
            if (CollectionUtils.isEmpty(lstPointTypeId) || CollectionUtils.isEmpty(lstGiftBillId)) return;

            for (DynamicObject doRetGoodsEntry : docGoodsEntryCollection) {
                DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(doRetGoodsEntry, "salesorderpromote");
                // Rows without promotion entries are skipped, and so is the whole pass when there
                // is no promotion return-type value to write back.
                if (CollectionUtils.isEmpty(docPromoteEntry) || seqPromoteSyncRetTypeValue.size() <= 0) continue;
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote",
                        "promoterettype", true, doRetGoodsEntry, true);
            }
            //积分退货退回标识
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "sendintegralentity",
                    "pointrettype", true, null, false);

            if (lstPromotionPoint.size() > 0) {
                for (DynamicObject doPromotionPoint : lstPromotionPoint) {
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    jsonObject.put("memberId", memberId);
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doPromotionPoint, "pointtype"), DynamicObjectUtils.getInt(doPromotionPoint, "promotsaleqty"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售退货退回赠送积分");
                    // The service result is not checked. Only an exception stops the remaining
                    // deductions.
                    CommonUtils.doService("occ", "ocric", "PointRightsService", "decreaseAvailablePoint", jsonObject);
                }
            }
            //扣减积分
            if (lstSendPoint.size() > 0) {
                for (DynamicObject doSendIntegralEntry : lstSendPoint) {
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    // The member comes from the send entry itself, not from the return bill.
                    jsonObject.put("memberId", DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmember"));
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    //取积分赠送数量
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmempointtype"), DynamicObjectUtils.getInt(doSendIntegralEntry, "insintegral"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售退货退回赠送积分");
                    CommonUtils.doService("occ", "ocric", "PointRightsService", "decreaseAvailablePoint", jsonObject);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying only the message, unlike
            // the opening-time gift method, which logs and returns false.
            throw new KDBizException(e.getMessage());
        }
    }

    private static void updateLinkDownCvtBillDiscAmt(DynamicObject iniSaleOrder, List<DynamicObject> updateBills,
    List<DynamicObject> lstSendPoint, List<DynamicObject> lstPromotionPoint,List<DynamicObject> lstSendTicket,
    List<DynamicObject> lstPromotionTicket){
        // Rebuilds the initial order's discount amounts from the point and ticket gifts being
        // returned, then writes those amounts back. Nothing happens without an initial order and
        // bills to update.
        if (iniSaleOrder==null||CollectionUtils.isEmpty(updateBills))return;
        DynamicObjectCollection iniGoodsEntry=DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(iniGoodsEntry))return;

        if (!CollectionUtils.isEmpty(lstSendPoint)) {
            for (DynamicObject doPointSendEntry : lstSendPoint) {
                // Entries with no point type are skipped, since the currency comes from the point
                // type.
                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(doPointSendEntry, "insmempointtype");
                if (doPointType == null) continue;
                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(doPointSendEntry, "integralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(doPointSendEntry, "insgoodsseq");
                updateRetIntegralDiscountAmount(iniSaleOrder, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstPromotionPoint)) {
            for (DynamicObject subPromoteEntry : lstPromotionPoint) {
                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "pointtype");
                if (doPointType == null) continue;
                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteintegralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateRetIntegralDiscountAmount(iniSaleOrder, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstSendTicket)) {
            for (DynamicObject doTicketSendEntry : lstSendTicket) {
                DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(doTicketSendEntry, "tickettype");
                if (ObjectUtils.isEmpty(doTicketType)) continue;
                // Only tickets with usage mode "0" add to the discount amount. Other usage modes
                // are skipped.
                String usageMode = doTicketType.getString("usagemode");
                if (!StringUtils.equals(usageMode, "0")) continue;
                BigDecimal qty = DynamicObjectUtil.getBigDecimal(doTicketSendEntry, "qty");
                BigDecimal ticketAmount = DynamicObjectUtil.getBigDecimal(doTicketType, "ticketvalue");
                // The value is per ticket, so it is scaled by quantity. A ticket value of 10 with
                // qty 3 gives 30.
                ticketAmount = ticketAmount.multiply(qty);
                String goodsSeq = DynamicObjectUtil.getString(doTicketSendEntry, "goodsseq");
                updateRetTicketDiscountAmount(iniSaleOrder, ticketAmount, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstPromotionTicket)) {
            for (DynamicObject subPromoteEntry : lstPromotionTicket) {
                DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "coupontype");
                String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
                if (!StringUtils.equals(usageMode, "0")) continue;
                // A promotion ticket's value is used as stored, without any quantity scaling.
                BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteticketvalue");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateRetTicketDiscountAmount(iniSaleOrder, ticketValue, goodsSeq);
            }
        }
        //促销券联动退货单
        writeBackDiscountAmount(iniSaleOrder, true);
    }
}
