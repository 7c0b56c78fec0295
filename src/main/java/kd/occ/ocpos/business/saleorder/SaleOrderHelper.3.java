package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helpers for return orders: writing return types back to gift, ticket and point rows, and
 * refunding the source bill's payment flows.
 */
@SdkDeprecated
public class SaleOrderHelper{

    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);


    // <editor-fold defaultstate="collapsed" desc="逆向回传退货类型">

    /**
     * 参数说明：
     * @param doGoodsEntry 退货单当前操作行
     * @param iniSaleOrder 原单（源单）
     * @param sendEntryKey 赠品存放分录(赠品,积分,券） -- 取值范围：["goodsendentity","ticketsendentity","sendintegralentity"]
     * @param retTypeKey 赠品退货类型字段
     * @return seqSyncRetTypeValue key：赠品 seq; val:退货类型（促销时为赠品分录行）
     */
    public static Map<Integer,Object> getWriteBillSeqReturnTypeMap(DynamicObject saleOrder,DynamicObject iniSaleOrder,DynamicObject doGoodsEntry, String sendEntryKey, String exeSeqKey,String discountType,String retTypeKey,boolean isPromote,String sendType){
        // Maps send seq to return type for the gift, ticket or point rows tied to one return goods
        // row. It also writes the type into each row under retTypeKey. Whenever nothing applies,
        // the map is empty.
        Map<Integer,Object> seqSyncRetTypeValue = new HashMap<Integer,Object>(0);
        // 无原单时不处理
        if (iniSaleOrder == null)
        {
            return seqSyncRetTypeValue;
        }
        String seq = DynamicObjectUtils.getString(doGoodsEntry, "seq");
        String returnType ="";
        // discountType "1" maps to V, "2" to C and "0" to R. Any other value maps to T.
        if (StringUtils.equals(discountType, "1")) {
            returnType = "V";
        }else if (StringUtils.equals(discountType, "2")) {
            returnType = "C";
        }else if (StringUtils.equals(discountType, "0")) {
            returnType = "R";
        }else {
            returnType = "T";
        }

        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"goodsentryentity");
        DynamicObjectCollection iniDocGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,"goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(iniDocGoodsEntry)){
            return seqSyncRetTypeValue;
        }
        if (!isPromote){
            // 非促销：手工赠品、积分、券
            DynamicObjectCollection docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, sendEntryKey);
            DynamicObjectCollection docIniSendEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder, sendEntryKey);
            if (CollectionUtils.isEmpty(docSendEntry)|| CollectionUtils.isEmpty(docIniSendEntry)) {
                return seqSyncRetTypeValue;
            }
            // exeSeqKey holds comma-separated goods row seqs. A send row applies when that list
            // contains this row's seq as text.
            List<DynamicObject> lstSendEntry = docSendEntry.stream().filter(x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, exeSeqKey), ",")).contains(seq)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(lstSendEntry)) {
                return seqSyncRetTypeValue;
            }
            for (DynamicObject sendEntry : lstSendEntry) {
                boolean bIsBook = false;
                int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq");
                String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
                // Rows already marked R or T are never rewritten, and they are left out of the
                // map.
                if (StringUtils.equals(retType, "R") || StringUtils.equals(retType, "T")) {
                    continue;
                }

                // 手工赠品
                if (StringUtils.equals(sendEntryKey,"goodsendentity")) {
                    // Outside R, a manual gift still present as a goods row on this order
                    // (promoteseq equal to the send seq) is skipped. Under R, that presence is
                    // required instead.
                    if (!StringUtils.equals(returnType, "R") && docGoodsEntry.stream().anyMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue()) && sendSeq == (DynamicObjectUtils.getInt(x, "promoteseq")))) {
                        continue;
                    }else {
                        if (StringUtils.equals(returnType, "T")){
                            // 判断原单中是否为手工赠品
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == sendSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                // 不是赠品
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            // For T, the original manual gift must be booked with nothing left to
                            // sell. Any positive tosalesqty skips it.
                            if (isBook == false || toSaleQty.compareTo(BigDecimal.ZERO)>0) {
                                // 赠品没有锁定 或者 待销售数量大于0 不处理
                                continue;
                            }
                        }
                        if (StringUtils.equals(returnType, "R")) {
                            if(docGoodsEntry.stream().noneMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue()) && sendSeq == (DynamicObjectUtils
                                    .getInt(x, "promoteseq")))){
                                continue;
                            }
                            // 判断原单中是否为手工赠品
                           DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == sendSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                // 不是赠品
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            // Under R, a booked gift with zero tosalesqty is written as T instead
                            // of R.
                            if (isBook == true && toSaleQty.compareTo(BigDecimal.ZERO)==0) {
                                // 赠品锁定且待销售数量为0 变成T
                                bIsBook=true;
                            }
                        }
                    }
                } else { // 积分 券
                    if (StringUtils.equals(returnType, "T")){
                        DynamicObject doIniSendEntry = docIniSendEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == sendSeq).findFirst().orElse(null);
                        if (doIniSendEntry == null){
                            continue;
                        }
                        String executeKey = "";
                        if (StringUtils.equals(sendEntryKey, "sendintegralentity")){
                            executeKey = "insisexecute";
                        }else if (StringUtils.equals(sendEntryKey, "ticketsendentity")){
                            executeKey = "tisexecute";
                        }
                        // Only point and ticket entries have an execute flag. A send row already
                        // executed on the original order is skipped, and other keys skip this
                        // check.
                        if (!StringUtils.isEmpty(executeKey)){
                            boolean isExecute = DynamicObjectUtils.getBoolean(doIniSendEntry, executeKey);
                            if (isExecute) {
                                continue;
                            }
                        }
                    }
                }
                // 赠品T
                String typeValue;
                if (bIsBook){
                    typeValue = "T";
                }else{
                    typeValue = returnType;
                }
                sendEntry.set(retTypeKey, typeValue);
                seqSyncRetTypeValue.put(sendSeq, typeValue);
            }

        }else{
            // 促销
            DynamicObjectCollection docSubSendEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, sendEntryKey);
            List<DynamicObject> lstSubSendEntry = new ArrayList<DynamicObject>(0);
            if (!CollectionUtils.isEmpty(docSubSendEntry)){
                // sendType picks sub-rows by the reference they carry: "0" promotegoodsid, "1"
                // coupontype, "2" pointtype. Any other value yields no rows and an empty map.
                if (StringUtils.equals("0",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "promotegoodsid") != null).collect(Collectors.toList());
                }else if (StringUtils.equals("1",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "coupontype") != null).collect(Collectors.toList());
                }else if (StringUtils.equals("2",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "pointtype") != null).collect(Collectors.toList());
                }
            }
            if (CollectionUtils.isEmpty(lstSubSendEntry)) {
                return seqSyncRetTypeValue;
            }
            for (DynamicObject sendEntry : lstSubSendEntry) {
                boolean bIsBook = false;
                // The key adds the sub-row seq to this goods row's seq. For example, sub-row seq 2
                // under goods row seq 3 gives key 5.
                int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq") + CommonUtil.formatObjectToInt(seq);
                int goodsSeq = DynamicObjectUtils.getInt(sendEntry, "promotegoodsseq");
                String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
                if (StringUtils.equals(retType, "R") || StringUtils.equals(retType, "T")) {
                    continue;
                }
                if (StringUtils.equals("0", sendType)) {
                    // 促销基于商品查找促销赠品
                    if (!StringUtils.equals(returnType, "R") && docGoodsEntry.stream().anyMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()) && goodsSeq == ( DynamicObjectUtils.getInt(x, "seq")))) {
                        continue;
                    }else {
                        if (StringUtils.equals(returnType, "T")) {
                            // The T check looks up the original by the same seq, while the R check
                            // below first maps through the gift row's inisrcseq.
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == goodsSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null) {
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == false || toSaleQty.compareTo(BigDecimal.ZERO)>0) {
                                // 赠品没有锁定 或者 待销售数量大于0 不处理
                                continue;
                            }
                        }
                        if (StringUtils.equals(returnType, "R")) {
                            DynamicObject promoteGoodsEntry = docGoodsEntry.stream().filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()) && goodsSeq == (DynamicObjectUtils.getInt(x, "seq"))).findFirst().orElse(null);
                            if (promoteGoodsEntry == null)
                            {
                                continue;
                            }
                            // inisrcseq links this order's gift row to its row on the original
                            // order.
                            int iniSeq = DynamicObjectUtils.getInt(promoteGoodsEntry,"inisrcseq");
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"seq") == iniSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == true && toSaleQty.compareTo(BigDecimal.ZERO)==0) {
                                bIsBook =true;
                            }
                        }
                    }
                }else {
                    if (StringUtils.equals(returnType, "T")) {
                        // The original goods row is found through the current goods row's
                        // inisrcseq. Its promotion row must then match coupon type, point type and
                        // exegoodsseq.
                        int srcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
                        long couponTypeId = DynamicObjectUtils.getPkValue(sendEntry,"coupontype");
                        long pointTypeId = DynamicObjectUtils.getPkValue(sendEntry,"pointtype");
                        String iniExeGoodsSeq = DynamicObjectUtils.getString(sendEntry,"iniexegoodsseq");
                        DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"seq") == srcSeq ).findFirst().orElse(null);
                        if (iniGoodsEntry == null){
                            continue;
                        }
                        DynamicObjectCollection iniPromoteCollection = DynamicObjectUtils.getDynamicObjectCollection(iniGoodsEntry,"salesorderpromote");
                        if (CollectionUtils.isEmpty(iniPromoteCollection)){
                            continue;
                        }
                        DynamicObject iniPromote = iniPromoteCollection.stream().filter(x -> DynamicObjectUtils.getPkValue(x,"coupontype")== couponTypeId && DynamicObjectUtils.getPkValue(x,"pointtype") == pointTypeId && StringUtils.equals(DynamicObjectUtils.getString(x,"exegoodsseq"),iniExeGoodsSeq)).findFirst().orElse(null);
                        if (iniPromote == null){
                            continue;
                        }
                        boolean isPromoteExecute = DynamicObjectUtils.getBoolean(iniPromote,"isgift");
                        // Promotion rows already marked isgift on the original are left unchanged.
                        if (isPromoteExecute) {
                            continue;
                        }
                    }
                }
                // 赠品T
                String typeValue;
                if (bIsBook){
                    typeValue = "T" ;
                }else{
                    typeValue = returnType;
                }
                sendEntry.set(retTypeKey, typeValue);
                // Unlike the non-promotion branch, the value stored here is the updated sub-row
                // itself, not the type string. Callers have to handle both shapes.
                seqSyncRetTypeValue.put(sendSeq, sendEntry);

            }
        }
        return seqSyncRetTypeValue;
    }
    /**
     * Builds a single-entry map from the row's inisrcseq to the given value.
     */
    private static Map<Integer,Object> getWriteBillSeqValueMap(DynamicObject doGoodsEntry, BigDecimal value){
        Map<Integer,Object> seqSyncValue = new HashMap<Integer,Object>(0);
        // {key：原单seq ;val:传入值}
        Integer initSeq = DynamicObjectUtils.getInt(doGoodsEntry,"inisrcseq");
        seqSyncValue.put(initSeq,value);
        return seqSyncValue;
    }
    // </editor-fold>



    /**
     * 获取原单红冲退款的支付流水并作逆向处理
     *
     * @param saleReturn
     */
    public static void saveNoWindowRefund(DynamicObject saleReturn) {
        long sourcebillId = saleReturn.getLong("sourcebillid");
        if(sourcebillId == 0L){
            // A return without a source bill fails the whole operation instead of being skipped.
            throw new KDBizException("无源单ID！");
        }
        DynamicObject[] paymentFlows = PaymentFlowHelper.getRedRefundFlow(sourcebillId);
        if(paymentFlows == null || paymentFlows.length == 0){
            // The same applies when the source bill has no red-refund payment flows.
            throw new KDBizException("无源单支付流水！");
        }

        long payFlowId = 0L;
        // 待退总金额
        BigDecimal refundAmount = saleReturn.getBigDecimal("receivableamount");
        List<String> lstTicketNo = new ArrayList<>(paymentFlows.length);
        for(DynamicObject paymentFlow : paymentFlows){

            // 待退金额大于等于0,则不需要再处理
            if(refundAmount.compareTo(BigDecimal.ZERO) >= 0){
                break;
            }

            // payFlowId is taken before the clearprice check, so it changes even for skipped
            // flows. Each PaymentRecord still gets the id of its own flow.
            payFlowId = Long.parseLong(paymentFlow.getPkValue().toString());
            // 去掉抹零
            DynamicObject payWay = paymentFlow.getDynamicObject("settlement");
            // Flows settled with the clearprice mode are never refunded.
            if(PaymentModeEnum.clearprice.getKey() == payWay.getLong("id")){
                continue;
            }
            DynamicObject payWayType = paymentFlow.getDynamicObject("paywaytype");
            DynamicObject currency = paymentFlow.getDynamicObject("currency");
            // 可退金额
            BigDecimal flowSettleAmount = paymentFlow.getBigDecimal("settleamount");
            // The refundable amount is kept as a negative number. For example, settled 100 with 30
            // already refunded gives -70. Zero or positive means nothing is left to refund, so the
            // flow is skipped.
            BigDecimal flowRefundAmount =  flowSettleAmount.subtract(paymentFlow.getBigDecimal("refundamount")).negate();
            if(flowRefundAmount.compareTo(BigDecimal.ZERO) < 0){
                // Both values are negative, so "less than" means larger in size. The refund is
                // capped to what is still owed: -70 against a remaining -50 refunds -50.
                if(flowRefundAmount.compareTo(refundAmount) < 0){
                    flowRefundAmount = refundAmount;
                }
                // Every refunded flow adds its cardno, even an empty one, so the ticket refund
                // below runs whenever at least one flow was refunded.
                String cardNo = paymentFlow.getString("cardno");
                lstTicketNo.add(cardNo);
                long creditAccountId = paymentFlow.getLong("creditaccountid");
                PaymentRecord paymentRecord = new PaymentRecord();
                paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleReturn));
                paymentRecord.setBillNo(saleReturn.getString("billno"));
                paymentRecord.setPayFlowId(payFlowId);
                paymentRecord.setSourcebillId(sourcebillId);
                paymentRecord.setPayCurrency(currency);
                paymentRecord.setPayWay(payWay);
                paymentRecord.setPayWayType(payWayType);
                paymentRecord.setAmount(flowRefundAmount);
                paymentRecord.setCardNo(cardNo);
                paymentRecord.setPaytime(TimeServiceHelper.now());
                paymentRecord.setCreditAccountId(creditAccountId);
                paymentRecord.setOrderNo(paymentFlow.getString("orderno"));
                refundPaymentRecord(saleReturn, paymentRecord);
                // Subtracting a negative moves the remainder toward zero. For example, -50 - (-50)
                // = 0, which ends the loop on the next pass.
                refundAmount = refundAmount.subtract(flowRefundAmount);
            }
        }

        // 礼券红冲处理
        if (lstTicketNo.size() > 0) {
            logger.info("礼券红冲退begin");
            JSONObject jsonResult = ticketRefund(saleReturn, lstTicketNo);
            // On failure the method returns without setting salestatus, cancelling promotions or
            // saving. Finance rows already added above stay only on the in-memory object.
            if (!jsonResult.getBoolean("success")) {
                logger.info("saveNoWindowRefund:" + jsonResult.getString("message"));
                return;
            }
            logger.info("礼券红冲退end");
        }

        // This is reached only when every flow was handled and any ticket refund succeeded. The
        // status is set before the update so it is saved together with the new finance rows.
        saleReturn.set("salestatus", "S");

        OlstorePromotionHelper.cancelOlstorePromotion(saleReturn);
        SaveServiceHelper.update(saleReturn);
    }


    /**
     * 保存退款记录
     *
     * @param saleReturn
     * @param paymentRecord
     */
    private static void refundPaymentRecord(DynamicObject saleReturn, PaymentRecord paymentRecord) {

        String biztype = saleReturn.getString("biztype");
        DynamicObjectCollection finentity = saleReturn.getDynamicObjectCollection("finentity");
        // 只有电子支付需要调用退款,非电子支付直接加退款记录
        if (!paymentRecord.getPayWay().getBoolean("iselectronicpay")) {
            logger.info("refundPaymentRecord非电子支付begin");
            DynamicObject newFinentity = finentity.addNew();
            updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
            logger.info("refundPaymentRecord非电子支付end");
        } else {
            // Electronic payments are refunded only when biztype is "R". For any other biztype,
            // neither the call nor a finance row happens.
            if (StringUtils.equals(biztype, "R")) {
                logger.info("refundPaymentRecord电子支付begin");
                logger.info("paymentRecord:" + paymentRecord);
                JSONObject payResult = callUnifyElecSettle(saleReturn, paymentRecord, "0");
                boolean isSuccess = payResult.getBoolean("success");
                logger.info("refundPaymentRecord电子支付end");
                // 退款成功且非ccbpos支付时,添加退款记录
                if (isSuccess && PaymentModeEnum.ccbpos.getKey() != DynamicObjectUtils.getPkValue(paymentRecord.getPayWay())) {
                    DynamicObject newFinentity = finentity.addNew();
                    updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
                } else if (!isSuccess) {
                    throw new KDBizException(String.format("%s 退款失败。外部订单号：%s", paymentRecord.getPayWay().getString("name"), paymentRecord.getOrderNo()));
                }
            }
        }
    }



}
