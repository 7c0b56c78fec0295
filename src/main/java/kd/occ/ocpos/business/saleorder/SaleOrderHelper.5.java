package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.BarCodePayGoodsDetail;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helpers that route a sale order's electronic payment or refund to a gateway and map the
 * gateway's reply onto single-letter pay statuses. On success the caller's PaymentRecord is
 * updated in place.
 */
@SdkDeprecated
public class SaleOrderHelper {
    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

    /**
     * 统一电子支付结算
     *
     * @param saleOrder    当前操作的销售单
     * @param paymentRecord 支付记录
     * @param saleoption   1：支付，其他：退款
     */
    public static JSONObject callUnifyElecSettle(DynamicObject saleOrder, PaymentRecord paymentRecord, String saleoption) {
        // The result starts as success and is switched to false only on the failure path at the
        // end. Both "A" and "S" statuses therefore report success.
        JSONObject result = new JSONObject();
        result.put("success", true);
        String thirdNo = "";
        String transNo = "";
        JSONObject payResponse = null;
        // 实际操作金额
        BigDecimal amount = paymentRecord.getAmount();
        DynamicObject payFromBank = paymentRecord.getPayWay();
        // 支付时为条码，退款时为原支付单号
        String oldOutTradeNo = paymentRecord.getOrderNo();
        //支付时间，退款时使用
        Date paytime = paymentRecord.getPaytime();
        //支付流水ID
        long payFlowId = paymentRecord.getPayFlowId();
        // The payment record must carry a pay way. A null pay way throws here, before any gateway
        // is called.
        long payFromBankId = payFromBank.getLong("id");
        JSONObject resultMsg = new JSONObject();
        // Only the exact value "1" (case ignored) pays; any other non-null value, including an
        // empty string, refunds. A null saleoption throws.
        if (saleoption.equalsIgnoreCase("1")) {
            // 走支付
            resultMsg = JSONObject.parseObject(callElecPay(saleOrder, payFromBankId, amount, oldOutTradeNo));
        } else {
            // 走退款
            resultMsg = JSONObject.parseObject(callElecRefund(saleOrder, payFromBankId, amount, oldOutTradeNo, paytime, payFlowId));
        }
        //支付状态
        String payStatus = resultMsg.getString("payStatus");
        // 支付结果成功
        if (StringUtils.equalsIgnoreCase(payStatus, "A")) {
            // On status "A" the caller's PaymentRecord is mutated in place: status, order number,
            // pay time and bank serial number are all overwritten from the gateway reply.
            paymentRecord.setPayStatus(payStatus);
            // For a refund this is the original payment's order number, so the record keeps
            // pointing at the paid order.
            oldOutTradeNo = resultMsg.getString("outTradeNo");
            thirdNo = resultMsg.getString("thirdNo");
            transNo = resultMsg.getString("transNo");
            payResponse = resultMsg.getJSONObject("payResponse");
            // 支付单号
            paymentRecord.setOrderNo(oldOutTradeNo);
            //支付时间
            paymentRecord.setPaytime(resultMsg.getDate("payTime"));
            //银行流水号
            String tradeNoMess = resultMsg.getString("tradeNo");
            paymentRecord.setBankExchangeNo(tradeNoMess);
            result.put("outTradeNo", oldOutTradeNo);
            result.put("thirdNo", thirdNo);
            result.put("transNo", transNo);
            result.put("payResponse", payResponse);
            return result;
        } else if (StringUtils.equalsIgnoreCase(payStatus, "S")) {
            return result;
        }
        // Every other status, including a reply that has no payStatus, is written as a separate
        // failure flow record. The caller's PaymentRecord is left unchanged.
        PaymentRecord paymentRecordError = new PaymentRecord();
        paymentRecordError.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
        paymentRecordError.setBillNo(saleOrder.getString("billno"));
        paymentRecordError.setPayStatus(payStatus);
        paymentRecordError.setOrderNo(oldOutTradeNo);
        paymentRecordError.setPayWay(payFromBank);
        paymentRecordError.setAmount(amount);
        // The failure record is stamped with the current time, not the time of the original
        // payment.
        paymentRecordError.setPaytime(TimeServiceHelper.now());
        paymentRecordError.setPayCurrency(paymentRecord.getPayCurrency());
        String errorMsg = resultMsg.getString("errorMsg");
        paymentRecordError.setErrorMsg(errorMsg);
        logger.info("callUnifyElecSettle_failureRecord" + paymentRecordError);
        // saleoption is passed through so the flow is saved as a payment or a refund attempt.
        PaymentFlowHelper.saveAllPaymentFlow(paymentRecordError, saleoption, null);
        result.put("success", false);
        result.put("errorMsg", errorMsg);
        return result;
    }

    /**
     * 调用电子支付支付
     *
     * @param payFromBank 支付方式ID
     * @param amount      扣款金额
     * @param authCode    条码支付二维码
     */
    private static String callElecPay(DynamicObject saleOrder, long payFromBank, BigDecimal amount, String authCode) {
        JSONObject payInfo = new JSONObject();
        String tradeNo = "";
        String thirdNo = "";
        String transNo = "";
        String outTradeNo = "";
        Date payTime = TimeServiceHelper.now();
        JSONObject response = null;
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        // 支付结果
        PayResult payResult = null;
        // 单据编号
        String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
        // 制单人
        long operatorId = 0;
        // A missing creator or store leaves the id at 0 rather than failing.
        DynamicObject operator = saleOrder.getDynamicObject("creator");
        if (operator != null)
            operatorId = operator.getLong("Id");
        // 操作时间
        Date operaTime = TimeServiceHelper.now();
        // 门店
        long branchId = 0;
        DynamicObject branch = saleOrder.getDynamicObject("salebranchid");
        if (branch != null)
            branchId = branch.getLong("Id");
        List<BarCodePayGoodsDetail> barCodePayGoodsDetails = new ArrayList<>();
        String subjectStr = "";
        DynamicObjectCollection goodsEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
        if (goodsEntrys != null && goodsEntrys.size() > 0) {
            String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
            for (DynamicObject goodsEntry : goodsEntrys) {
                /*商品销售方式：0：退货；1：销售*/
                if (StringUtils.equals(bizType, "H")) {
                    String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
                    if (StringUtils.equals(saleOption, "0")) {
                        continue;
                    }
                }
                //商品
                DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                // Lines without goods are skipped. This also means the subject is taken from the
                // first line that has goods.
                if (goods == null) {
                    continue;
                }
                //主题取第一个商品编码
                if (StringUtils.isEmpty(subjectStr)) {
                    subjectStr = goods.getString("number");
                }
                BarCodePayGoodsDetail barCodePayGoodsDetail = new BarCodePayGoodsDetail();
                //商品ID
                barCodePayGoodsDetail.setGoodsId(goods.getString("number"));
                //商品名称
                barCodePayGoodsDetail.setGoodsName(goods.getString("name"));
                //销售数量
                BigDecimal qty = goodsEntry.getBigDecimal("saleqty");
                // intValue drops the fraction: 2.5 becomes 2, and 0.4 becomes 0, which is then
                // raised to 1. Negative quantities pass through unchanged. A null saleqty throws.
                int count = qty.intValue();
                if (count == 0) {
                    count = 1;
                }
                barCodePayGoodsDetail.setQuantity(count);
                //成交价
                barCodePayGoodsDetail.setPrice(goodsEntry.getBigDecimal("realprice"));
                barCodePayGoodsDetails.add(barCodePayGoodsDetail);
            }
        }
        // When no line qualifies, a single fixed detail priced at the whole amount is sent, so the
        // gateway always receives at least one goods detail.
        if (CollectionUtils.isEmpty(barCodePayGoodsDetails)) {
            BarCodePayGoodsDetail barCodePayGoodsDetail = new BarCodePayGoodsDetail();
            barCodePayGoodsDetail.setGoodsId("sxsp001");
            barCodePayGoodsDetail.setGoodsName("sxsp001");
            barCodePayGoodsDetail.setQuantity(1);
            barCodePayGoodsDetail.setPrice(amount);
            barCodePayGoodsDetails.add(barCodePayGoodsDetail);
        }
        if (StringUtils.isEmpty(subjectStr)) {
            subjectStr = "sxsp001";
        }
        //设定参数
        CheckOutCounterInfo info = new CheckOutCounterInfo();
        //单据编号
        info.setBillNo(billNo);
        //制单人
        info.setOperatorId(operatorId);
        //操作时间
        info.setOperaTime(operaTime);
        //门店号
        info.setStoreId(branchId);
        //主题
        info.setSubject(subjectStr);
        // Only the WeChat pay way gets a body and a client IP; the loopback address is sent as
        // that IP.
        if (PaymentModeEnum.getKey("wechatpayment") == payFromBank) {
            //商品描述,微信必填
            info.setBody(subjectStr);
            info.setSpbillCreateIp("127.0.0.1");
        }
        // 支付结果的错误信息
        StringBuilder messageStr = new StringBuilder();
        if (PaymentModeEnum.getKey("kingdeefinancepay") == payFromBank) {
            //金蝶金融支付
            payResult = FinPayTradeHelper.kingDeeQrCodePay(info, barCodePayGoodsDetails, authCode, amount);
            logger.info(String.format("零售单号%s金蝶金融条码支付kingDeeQrCodePay:%s", billNo, JSON.toJSONString(payResult)));
            // payResult is dereferenced without a null check on every branch below.
            TradeStatus kDTradeStatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(kDTradeStatus)) {
                JSONObject payResponse = payResult.getPayResponse();
                tradeNo = payResponse.getString("orgTransNo");
                outTradeNo = payResponse.getString("bizNo");
                //交易处理中
                if (ResponseEnum.TRADE_PROCESSING.getCode().equals(payResponse.getString("bizCode"))) {
                    // The query type argument here is "1"; the refund query passes "12".
                    JSONObject tradeQuery = FinPayTradeHelper.loopQueryResult(outTradeNo, "1", info.getStoreId());
                    logger.info(String.format("零售单号%s金蝶金融条码支付查询tradeQuery:%s", billNo, JSON.toJSONString(tradeQuery)));
                    if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                        tradeNo = tradeQuery.getString("orgTransNo");
                        payStatus = "A";
                        // The amount is read from the first pay response, not from the query
                        // result.
                        refundAmount = new BigDecimal(payResponse.getString("amount"));
                    } else {
                        messageStr.append(tradeQuery.getString("bizMsg"));
                        payStatus = "B";
                    }
                } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(payResponse.getString("bizCode"))) {
                    payStatus = "A";
                    refundAmount = new BigDecimal(payResponse.getString("amount"));
                } else {
                    messageStr.append(payResponse.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (TradeStatus.FAILED.equals(kDTradeStatus)) {
                // Failure messages on this path start with ":". Processing and business-failure
                // messages do not.
                messageStr.append(":").append(payResult.getErrorMessage());
                payStatus = "B";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        } else if (PaymentModeEnum.getKey("umsscan") == payFromBank) {
            //银联扫码条码支付
            payResult = FinPayTradeHelper.umsQrCodePay(info, barCodePayGoodsDetails, authCode, amount);
            logger.info("银联扫码条码支付umsQrCodePay :" + JSON.toJSONString(payResult));
            TradeStatus umsTradeStatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(umsTradeStatus)) {
                JSONObject payResponse = payResult.getPayResponse();
                tradeNo = payResponse.getString("orgTransNo");
                thirdNo = payResponse.getString("thirdNo");
                transNo = payResponse.getString("transNo");
                response = payResponse;
                outTradeNo = payResponse.getString("bizNo");
                if (ResponseEnum.TRADE_PROCESSING.getCode().equals(payResponse.getString("bizCode"))) {
                    JSONObject tradeQuery = FinPayTradeHelper.umsLoopQueryResult(outTradeNo, "1", info.getStoreId());
                    logger.info(String.format("零售单号%s银联扫码条码支付查询tradeQuery:%s", billNo, JSON.toJSONString(tradeQuery)));
                    if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                        tradeNo = tradeQuery.getString("orgTransNo");
                        thirdNo = tradeQuery.getString("thirdNo");
                        transNo = tradeQuery.getString("transNo");
                        // Only the UnionPay scan branch replaces payTime with the gateway's
                        // arrivalTime. The other branches keep the time at which this method
                        // started.
                        payTime = tradeQuery.getDate("arrivalTime");
                        payStatus = "A";
                        refundAmount = new BigDecimal(payResponse.getString("amount"));
                    } else {
                        messageStr.append(tradeQuery.getString("bizMsg"));
                        payStatus = "B";

                    }
                } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(payResponse.getString("bizCode"))) {
                    payStatus = "A";
                    payTime = payResponse.getDate("arrivalTime");
                    refundAmount = new BigDecimal(payResponse.getString("amount"));
                } else {
                    messageStr.append(payResponse.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (TradeStatus.FAILED.equals(umsTradeStatus)) {
                messageStr.append(":").append(payResult.getErrorMessage());
                payStatus = "B";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        } else {
            //收银台条码支付
            payResult = PayTradeHelper.getPayData(info, payFromBank, authCode, amount);
            TradeStatus tradestatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(tradestatus)) {
                // The cashier branch never sets refundAmount, so it stays zero even on success.
                // thirdNo, transNo and the response also stay empty.
                outTradeNo = payResult.getPayResponse().getString("out_trade_no");
                tradeNo = payResult.getPayResponse().getString("trade_no");
                payStatus = "A";
            } else if (TradeStatus.FAILED.equals(tradestatus)) {
                messageStr.append(":支付失败");
                payStatus = "B";
            } else if (TradeStatus.UNKNOWN.equals(tradestatus)) {
                messageStr.append(":系统异常，订单状态未知");
                payStatus = "C";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        }
        // Keys written here are the contract read back by callUnifyElecSettle, which parses this
        // JSON string again.
        payInfo.put("payStatus", payStatus);
        //支付时间
        payInfo.put("payTime", payTime);
        //结账流水号
        payInfo.put("tradeNo", tradeNo);
        //机构订单号
        payInfo.put("thirdNo", thirdNo);
        //交易流水号
        payInfo.put("transNo", transNo);
        //支付响应
        payInfo.put("payResponse", response);
        //交易单号
        payInfo.put("outTradeNo", outTradeNo);
        //实际交易金额
        payInfo.put("refundAmount", refundAmount);
        // 错误信息
        payInfo.put("errorMsg", messageStr.toString());
        logger.info(String.format("零售单号%s金蝶金融条码支付payInfo:%s", billNo, JSON.toJSONString(payInfo)));
        return SerializationUtils.toJsonString(payInfo);
    }

    /**
     * 电子支付退款
     *
     * @param payFromBank 支付方式ID
     * @param stmamount   退款金额
     * @param outTradeNo  原单支付单号
     * @param payTime     支付时间
     * @param payFlowId   支付流水ID
     */
    private static String callElecRefund(DynamicObject saleOrder, long payFromBank, BigDecimal stmamount, String outTradeNo, Date payTime, long payFlowId) {
        String orderStatemesg = "";
        // 单据编号
        String billNo = saleOrder.getString("billno");
        // 制单人
        long operatorId = 0;
        DynamicObject operator = saleOrder.getDynamicObject("creator");
        if (operator != null)
            operatorId = operator.getLong("Id");
        // 操作时间
        Date operaTime = TimeServiceHelper.now();
        // 门店
        long branchId = 0;
        DynamicObject branch = saleOrder.getDynamicObject("salebranchid");
        if (branch != null)
            branchId = branch.getLong("Id");
        RefundInfo refundData = new RefundInfo();
        //单据编号
        refundData.setBillNo(billNo);
        //制单人
        refundData.setOperatorId(operatorId);
        //操作时间
        refundData.setOperaTime(operaTime);
        //门店号
        refundData.setStoreId(branchId);
        JSONObject orderState = null;
        logger.info("callElecRefund_refundData:" + JSON.toJSONString(refundData));
        logger.info("callElecRefund_stmamount:" + stmamount);
        logger.info("callElecRefund_outTradeNo:" + outTradeNo);
        logger.info("callElecRefund_payWayId:" + payFromBank);
        // Pay ways are compared by id against PaymentModeEnum keys. The order of the checks
        // decides which gateway handles a refund.
        if (PaymentModeEnum.getKey("alipay") == payFromBank) {//支付宝
            orderState = callAliRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("wechatpayment") == payFromBank) {//微信
            orderState = callWxRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("kingdeefinancepay") == payFromBank) {//金蝶金融
            orderState = callKingDeeFinRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("umsscan") == payFromBank) {//银联扫码
            //按支付日期判断是否隔日
            boolean isSecondDay = DateUtil.comparePayDate(DateUtil.getDateFormat(payTime));
            //是否同笔费用
            boolean isSameFee = CommonUtils.checkReturnEqualPayAmount(stmamount, String.valueOf(payFlowId));
            //非隔日且金额一致的调用撤销，否则调用退货
            if (isSecondDay || !isSameFee) {
                // 商品id
                List<JSONObject> goodsIdLst = new ArrayList<>();
                DynamicObjectCollection goodsEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
                if (goodsEntrys != null && goodsEntrys.size() > 0) {
                    String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
                    for (DynamicObject goodsEntry : goodsEntrys) {
                        /*商品销售方式：0：退货；1：销售*/
                        if (StringUtils.equals(bizType, "H")) {
                            String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
                            // Mirror of the payment filter: for business type "H", sale lines
                            // (saleoption "1") are skipped so only returned goods are listed.
                            if (StringUtils.equals(saleOption, "1")) {
                                continue;
                            }
                        }
                        JSONObject goodsIdJson = new JSONObject();
                        DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                        if (goods != null) {
                            goodsIdJson.put("goodsId", goods.getString("number"));
                            goodsIdLst.add(goodsIdJson);
                        }
                    }
                }
                // As in payment, an empty list gets one fixed goods id so the refund request is
                // never sent without goods.
                if (CollectionUtils.isEmpty(goodsIdLst)) {
                    JSONObject goodsIdJson = new JSONObject();
                    goodsIdJson.put("goodsId", "sxsp001");
                    goodsIdLst.add(goodsIdJson);
                }
                orderState = callUmsFinRefund(stmamount, goodsIdLst, outTradeNo, refundData);
            } else {
                orderState = callUmsFinCancel(stmamount, outTradeNo, refundData);
            }
        } else {
            // An unrecognised pay way calls no gateway and reports success with no other fields.
            orderState = new JSONObject();
            orderState.put("payStatus", "A");
        }
        orderStatemesg = SerializationUtils.toJsonString(orderState);
        logger.info("callElecRefund_result:" + orderStatemesg);
        return orderStatemesg;
    }


    /**
     * 调用金蝶金融退款
     */
    protected static JSONObject callKingDeeFinRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        RefundResult refundResult;
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        Date refundTime = TimeServiceHelper.now();
        // outTradeNo identifies the original payment being refunded.
        refundData.setOutTradeNo(outTradeNo);
        logger.info("金蝶金融退款stmamount :" + stmamount.toString() + "金蝶金融退款outTradeNo :" + outTradeNo);
        logger.info("金蝶金融退款refundData :" + JSON.toJSONString(refundData));
        // The gateway always receives the magnitude, so a negative refund amount such as -35.00 is
        // sent as 35.00.
        refundResult = FinPayTradeHelper.kingDeeRefund(refundData, stmamount.abs());
        logger.info("金蝶金融退款refundResult :" + JSON.toJSONString(refundResult));
        //退款交易返回的状态
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder messageStr = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            JSONObject refundResponse = refundResult.getRefundResponse();
            logger.info("金蝶金融退款refundResponse :" + JSON.toJSONString(refundResponse));
            // The refund's own bizNo is used only for the status query. It is not returned to the
            // caller.
            String refundNo = refundResponse.getString("bizNo");
            //原交易金融机构流水号
            tradeNo = refundResponse.getString("oriPayOrgTransNo");
            // The original trade number falls back from oriPayOrgTransNo to thirdNo. After a
            // successful query it can fall back again to outNo.
            if (StringUtils.isEmpty(tradeNo)) {
                tradeNo = refundResponse.getString("thirdNo");
            }
            //交易处理中
            if (ResponseEnum.TRADE_PROCESSING.getCode().equals(refundResponse.getString("bizCode"))) {
                JSONObject tradeQuery = FinPayTradeHelper.loopQueryResult(refundNo, "12", refundData.getStoreId());
                logger.info("金蝶金融退款查询tradeQuery :" + JSON.toJSONString(tradeQuery) + tradeNo);
                if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                    if (StringUtils.isEmpty(tradeNo)) {
                        tradeNo = refundResponse.getString("outNo");
                    }
                    payStatus = "A";
                    refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
                } else {
                    messageStr.append(tradeQuery.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
                refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
            } else {
                messageStr.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }

        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            messageStr.append(refundResult.getErrorMessage());
            // A failed refund call is reported as "C", whereas a failed Kingdee payment is "B".
            // Callers distinguish the two only through the failure record.
            payStatus = "C";
        } else {
            messageStr.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        // payTime is the local time taken when this method started, not a time reported by the
        // gateway.
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", messageStr.toString());
        logger.info("金蝶金融退款refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }
}
