package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helpers that call the payment gateways and write the results back to sale orders. Every
 * call method returns a JSONObject with payStatus, payTime, outTradeNo, refundAmount and errorMsg,
 * and some of them also return tradeNo and payResponse.
 */
@SdkDeprecated
public class SaleOrderHelper {

    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

    /**
     * 银联扫码退款
     *
     * @param stmamount    单据支付金额
     * @param goodsIdLst   单据商品集合
     * @param outTradeNo   传入的商户订单号
     * @param refundData   金融配置信息
     * @return 退款信息
     */
    protected static JSONObject callUmsFinRefund(BigDecimal stmamount, List<JSONObject> goodsIdLst, String outTradeNo,
                                                 RefundInfo refundData) {
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        BigDecimal refundAmount = BigDecimal.ZERO;
        // payResponse stays null unless the gateway call itself succeeded.
        JSONObject refundResponse = null;
        String payStatus;
        Date refundTime = TimeServiceHelper.now();
        refundData.setOutTradeNo(outTradeNo);
        // The sign is dropped so a negative return amount is sent as a positive refund.
        RefundResult refundResult = FinPayTradeHelper.umsRefund(refundData, goodsIdLst, stmamount.abs());
        logger.info("银联扫码退款refundResult :" + JSON.toJSONString(refundResult));
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            refundResponse = refundResult.getRefundResponse();
            logger.info("银联扫码退款refundResponse :" + JSON.toJSONString(refundResponse));
            String refundNo = refundResponse.getString("bizNo");
            tradeNo = refundResponse.getString("orgTransNo");
            // A processing reply is polled until it settles; only a success from the query counts
            // as refunded, and its orgTransNo replaces the one from the first reply.
            if (ResponseEnum.TRADE_PROCESSING.getCode().equals(refundResponse.getString("bizCode"))) {
                JSONObject tradeQuery = FinPayTradeHelper.umsLoopQueryResult(refundNo, "12", refundData.getStoreId());
                logger.info("银联扫码退款查询tradeQuery :" + JSON.toJSONString(tradeQuery) + tradeNo);
                if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                    tradeNo = tradeQuery.getString("orgTransNo");
                    payStatus = "A";
                    // The amount is read from the first refund reply, not from the query result.
                    refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
                } else {
                    errorMessage.append(tradeQuery.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
                refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
            } else {
                errorMessage.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            errorMessage.append(refundResult.getErrorMessage());
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("payResponse", refundResponse);
        refundInfo.put("errorMsg", errorMessage.toString());
        logger.info("银联扫码退款refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }

    /**
     * 银联扫码撤销
     *
     * @param stmamount  最新支付行金额
     * @param outTradeNo 传入的商户订单号
     * @param refundData 金融配置信息
     * @return 撤销信息
     */
    protected static JSONObject callUmsFinCancel(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        JSONObject refundInfo = new JSONObject();
        String payStatus;
        Date refundTime = TimeServiceHelper.now();
        refundData.setOutTradeNo(outTradeNo);
        RefundResult refundResult = FinPayTradeHelper.umsCancel(refundData, stmamount.abs());
        logger.info("银联扫码撤销refundResult :" + JSON.toJSONString(refundResult));
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            JSONObject refundResponse = refundResult.getRefundResponse();
            logger.info("银联扫码撤销refundResponse :" + JSON.toJSONString(refundResponse));
            if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
            } else {
                errorMessage.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            errorMessage.append(refundResult.getErrorMessage());
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("outTradeNo", outTradeNo);
        // The reported amount is always the requested amount made positive, whatever the cancel
        // result; check payStatus before trusting it.
        refundInfo.put("refundAmount", stmamount.abs());
        refundInfo.put("errorMsg", errorMessage.toString());
        logger.info("银联扫码撤销refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }

    /**
     * 调用支付宝退款服务
     *
     * @param stmamount  退款金额
     * @param outTradeNo 传入商户订单号
     * @param refundData 退款基础信息
     * @return 退款信息
     */
    protected static JSONObject callAliRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        // The initial "FAIL" is always replaced, because every branch below sets A, B, C or D.
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        RefundResult refundResult = PayTradeHelper.getRefundData(refundData, 2L, "", outTradeNo, stmamount.abs());
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        // Messages accumulate in order: the call error, then the gateway sub_msg, then a suffix
        // for the trade status.
        if (StringUtils.isNotEmpty(refundResult.getErrorMessage())) {
            errorMessage.append(refundResult.getErrorMessage());
        }
        if (refundResult.getRefundResponse() != null) {
            String subMsg = refundResult.getRefundResponse().getString("sub_msg");
            if (StringUtils.isNotEmpty(subMsg)) {
                String subCode = refundResult.getRefundResponse().getString("sub_code");
                // Both sub codes mean the requested amount exceeds what can still be refunded, and
                // they are shown as one message.
                if ("ACQ.REASON_TRADE_REFUND_FEE_ERR".equals(subCode) || "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL".equals(subCode)) {
                    subMsg = "可退金额不足";
                }
                errorMessage.append(subMsg);
            }
        }
        // On success trade_no and refund_fee are read from the reply; refundAmount stays zero on
        // every other path.
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            tradeNo = refundResult.getRefundResponse().getString("trade_no");
            String refundFee = refundResult.getRefundResponse().getString("refund_fee");
            payStatus = "A";
            refundAmount = new BigDecimal(refundFee);
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            errorMessage.append(":支付宝退款失败");
            payStatus = "B";
        } else if (TradeStatus.UNKNOWN.equals(tradestatus)) {
            errorMessage.append(":系统异常，订单状态未知");
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", TimeServiceHelper.now());
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", errorMessage.toString());
        return refundInfo;
    }

    /**
     * 调用微信退款服务
     *
     * @param stmamount  退款金额
     * @param outTradeNo 传入商户订单号
     * @param refundData 退款基础信息
     * @return 退款信息
     */
    protected static JSONObject callWxRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        Date refundTime = TimeServiceHelper.now();
        RefundResult refundResult = PayTradeHelper.getRefundData(refundData, 1L, "", outTradeNo, stmamount.abs());
        logger.info("callWxRefund_refundResult:" + refundResult);
        TradeStatus paystatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (StringUtils.isNotEmpty(refundResult.getErrorMessage())) {
            errorMessage.append(refundResult.getErrorMessage());
        }
        // 错误信息
        if (refundResult.getRefundResponse() != null) {
            String returnMsg = refundResult.getRefundResponse().getString("return_msg");
            // 微信没有错误码，只能判断错误信息
            if (!"OK".equals(returnMsg)) {
                // This return_msg is shown as the same "not enough refundable amount" text used
                // for Alipay.
                if ("invalid refund_fee".equals(returnMsg)) {
                    returnMsg = "可退金额不足";
                }
                errorMessage.append(returnMsg);
            }
            if (StringUtils.isNotEmpty(refundResult.getRefundResponse().getString("err_code_des"))) {
                errorMessage.append(refundResult.getRefundResponse().getString("err_code_des"));
            }
        }
        logger.info("callWxRefund_TradeStatus:" + paystatus);
        // Wx uses the same A/B/C/D mapping as Alipay: B for failed, C for unknown, D for anything
        // else.
        if (TradeStatus.SUCCESS.equals(paystatus)) {
            // 支付完成，获取三方订单号，退款金额
            tradeNo = refundResult.getRefundResponse().getString("transaction_id");
            String refundFee = refundResult.getRefundResponse().getString("refund_fee");
            payStatus = "A";
            refundAmount = new BigDecimal(refundFee);
        } else if (TradeStatus.FAILED.equals(paystatus)) {
            errorMessage.append(":微信退款失败");
            payStatus = "B";
        } else if (TradeStatus.UNKNOWN.equals(paystatus)) {
            errorMessage.append(":系统异常，订单状态未知");
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        logger.info("callWxRefund_paystatus:" + payStatus);
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", errorMessage.toString());
        return refundInfo;
    }

    /**
     * 更新支付信息
     *
     * @param saleOrder
     * @param paramsList
     */
    public static void afterPaySuccess(DynamicObject saleOrder, List<JSONObject> paramsList, String payoption) {
        // 更新销售单支付信息及保存，支持一次支持多种支付方式
        Date paytime = TimeServiceHelper.now();

        // This entity number decides which entity the audit below runs against.
        String entityNumber = "ocpos_saleorder";

        if (!CollectionUtils.isEmpty(paramsList)) {
            //判断是否重复，重复的行次不再添加，比如卡支付或者券支付
            List<String> cardNoList = new ArrayList<>();
            DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
            if (finEntryEntity != null && finEntryEntity.size() > 0) {
                for (DynamicObject finEntry : finEntryEntity) {
                    String cardNo = DynamicObjectUtils.getString(finEntry, "cardno");
                    if (StringUtils.isNotEmpty(cardNo)) {
                        cardNoList.add(cardNo);
                    }
                }
            }
            for (JSONObject params : paramsList) {
                PaymentRecord payRecord = new PaymentRecord();
                payRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
                payRecord.setBillNo(saleOrder.getString("billno"));
                if (params.containsKey("orderNo")) {
                    payRecord.setOrderNo(params.getString("orderNo"));
                }
                if (params.containsKey("bankExchangeNo")) {
                    payRecord.setBankExchangeNo(params.getString("bankExchangeNo"));
                }
                if (params.containsKey("payWay")) {
                    DynamicObject payWay = (DynamicObject) params.getObject("payWay", DynamicObject.class);
                    payRecord.setPayWay(payWay);

                    DynamicObject payWayType = (DynamicObject) params.getObject("payWayType", DynamicObject.class);
                    payRecord.setPayWayType(payWayType);
                }
                if (params.containsKey("amount")) {
                    BigDecimal payAmount = params.getBigDecimal("amount");
                    payRecord.setAmount(payAmount);
                    // Every record that has an amount overwrites sumbalamount, so after the loop
                    // it holds the amount of the last such record.
                    saleOrder.set("sumbalamount", payAmount);
                }
                if (params.containsKey("cardNo")) {
                    String paramCardNo = params.getString("cardNo");
                    //卡暂时只能使用一次，这边需要判断是否重复，重复时，不再保存
                    if (cardNoList.size() > 0 && cardNoList.contains(paramCardNo)) {
                        continue;
                    }
                    cardNoList.add(paramCardNo);
                    payRecord.setCardNo(paramCardNo);
                }
                if (params.containsKey("ticketInfoId")) {
                    payRecord.setTicketInfoId(params.getLong("ticketInfoId"));
                }
                if (params.containsKey("ticketInfo")) {
                    DynamicObject ticketInfo = (DynamicObject) params.getObject("ticketInfo", DynamicObject.class);
                    payRecord.setTicketInfo(ticketInfo);
                }
                if (params.containsKey("ticketTypeId")) {
                    payRecord.setTicketTypeId(params.getLong("ticketTypeId"));
                }
                if (params.containsKey("ticketType")) {
                    DynamicObject ticketType = (DynamicObject) params.getObject("ticketType", DynamicObject.class);
                    payRecord.setTicketType(ticketType);
                }
                DynamicObject payCurrency = saleOrder.getDynamicObject("currencyid");
                payRecord.setPayCurrency(payCurrency);
                payRecord.setPaytime(paytime);
                payRecord.setPayStatus("A");
                payRecord.setPayFlowId(101L);

                // The new finance line is added before the promotion check and the update, so both
                // act on an order that already holds the line.
                DynamicObject newFinEntity = finEntryEntity.addNew();
                // "1" takes the payment path with promotion check and payment update. Any other
                // value takes the refund path and switches the audit target to the return entity.
                if (payoption.equalsIgnoreCase("1")) {
                    //判断是否满足促销条件
                    OlstorePromotionHelper.executeOlstorePromotion(saleOrder);

                    updateSaleOrderAfterPayment(saleOrder, newFinEntity, payRecord, null);
                } else {
                    entityNumber = "ocpos_saleorder_return";
                    updateSaleOrderAfterRefund(saleOrder, newFinEntity, payRecord, null);
                }
                // The order is saved once for each payment record, so every record added before a
                // later failure is already persisted.
                SaveServiceHelper.save(new DynamicObject[] {saleOrder});
            }

        }
        // The order status is set after all records are saved and before the audit, so the audit
        // sees the final status.
        if (payoption.equalsIgnoreCase("1")) {
            saleOrder.set("orderstatus", "A");
        } else {
            saleOrder.set("orderstatus", "I");
        }

        saleOrder.set("salestatus", "S");
        //调用审核操作
        OperationResult result = SaveServiceHelper.saveOperate("audit", entityNumber, new DynamicObject[] {saleOrder},
            OperateOption.create());
        // A failed audit is only logged; the operator fields are still written and the order is
        // still updated.
        if (!result.isSuccess()) {
            logger.info("支付更新完调用审核操作失败！result=" + result.getAllErrorOrValidateInfo());
        }
        //线上门店门店结算营业员调整（保存数据）
        long sysUserId = OlstoreUtil.getOperatorSysUserByCustomerId(
            DynamicObjectUtils.getPkValue(saleOrder, "bizorgid"),
            DynamicObjectUtils.getPkValue(saleOrder, "salebranchid"));

        logger.info("线上门店结算销售员" + sysUserId);
        // The operator fields are set after the audit, so the final update overwrites the modifier
        // and auditor with the online store settlement user.
        saleOrder.set("modifier", sysUserId);
        saleOrder.set("modifier_id", sysUserId);
        saleOrder.set("auditor", sysUserId);
        saleOrder.set("auditor_id", sysUserId);
        // 保存
        SaveServiceHelper.update(saleOrder);
    }

    /**
     * 反算联退金额上给原支付方式上原
     *
     * @param sourceSaleOrder
     * @param sourceFin
     * @param noElectricPayRecords
     * @param returnPayList
     */
    public static void getOriginPayType(DynamicObject sourceSaleOrder, DynamicObject sourceFin,
                                        DynamicObjectCollection noElectricPayRecords,
                                        List<Map<String, Object>> electricPayMapList,
                                        DynamicObjectCollection returnPayList) {
        DynamicObject iniSourceBill = sourceSaleOrder.getDynamicObject("sourcebillid");
        // Without a source bill the method adds nothing to any output list.
        Object iniBillId = iniSourceBill == null ? null : iniSourceBill.getPkValue();

        //联退单支付金额 考虑正负
        BigDecimal orderAmount = sourceFin.getBigDecimal("stmamount");
        BigDecimal mustRefundAmt = orderAmount;

        BigDecimal refundAmt = BigDecimal.ZERO;

        //2、根据iniBillId查找原单的支付方式，上还款单已还金额，直到反算金额正好退到还款单
        if (iniBillId != null) {
            DynamicObject iniSaleOrder =
                BusinessDataServiceHelper.loadSingle(iniBillId, "ocpos_saleorder");
            if (iniSaleOrder == null) {

                // With no original order there is nothing to allocate, so both output lists stay
                // unchanged.
                return;
            }
            DynamicObjectCollection saleOrderFinEntry = iniSaleOrder.getDynamicObjectCollection("finentity");
            for (DynamicObject finEntry : saleOrderFinEntry) {
                DynamicObject payway = finEntry.getDynamicObject("setllementid");
                BigDecimal stmamount = finEntry.getBigDecimal("stmamount");
                BigDecimal refundamount = finEntry.getBigDecimal("refundamount");
                // Only the unrefunded balance of an original payment line can be returned again; a
                // zero or negative balance means the line is already fully returned.
                BigDecimal stillAmount = stmamount.subtract(refundamount);
                if (stillAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    // 已经全部退货
                    continue;
                } else if (stillAmount.compareTo(mustRefundAmt) >= 0) {
                    refundAmt = mustRefundAmt;
                } else {
                    refundAmt = stillAmount;
                }
                // Non-electronic pay ways become rows on the return pay list with a negated
                // amount, and the same row object is also added to noElectricPayRecords.
                // Electronic ones are collected as maps so the caller can run the gateway refund.
                if (PaymentModeEnum.getNoElectricPayList()
                    .contains(CommonUtil.formatObejctToLong(payway.getPkValue()))) {
                    DynamicObject noteleObject = returnPayList.addNew();
                    noteleObject.set("returnpayway", payway);
                    noteleObject.set("returntime", finEntry.get("paytime"));
                    noteleObject.set("returncurrency", finEntry.getDynamicObject("settlecurrid"));
                    noteleObject.set("hasreturnamount", refundAmt.multiply(new BigDecimal("-1")));
                    noteleObject.set("isdeposit", true);
                    noElectricPayRecords.add(noteleObject);
                } else {
                    Map<String, Object> electricPayMap = new HashMap<String, Object>();
                    electricPayMap.put("setllementid", payway);
                    // settleamount and stmamount both carry the positive amount allocated to this
                    // line.
                    electricPayMap.put("settleamount", refundAmt);
                    electricPayMap.put("stmamount", refundAmt);
                    electricPayMap.put("orderno", finEntry.getString("orderno"));
                    electricPayMap.put("paytime", finEntry.getDate("paytime"));
                    electricPayMap.put("settlecurrid", finEntry.getDynamicObject("settlecurrid"));
                    electricPayMap.put("isdeposit", true);

                    electricPayMapList.add(electricPayMap);
                }
                // Each original line takes at most what is still owed, so the allocation is greedy
                // in line order. Example: owed 100; line one paid 60 with 0 refunded gives 60;
                // line two paid 80 with 30 refunded leaves 50, gives 40; 100 - 60 - 40 = 0, so the
                // walk stops.
                mustRefundAmt = mustRefundAmt.subtract(refundAmt);
                // A non-positive owed amount is given whole to the first line that still has a
                // balance, and the walk then stops after that one line.
                if (mustRefundAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    return;

                }
            }

        }

    }

    /**
     * 初始数据
     *
     * @param model
     */
    public static void initData(IDataModel model) {

        long userId = RequestContext.get().getCurrUserId();
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        long branchId = DynamicObjectUtils.getPkValue(branch);
        long orgId = DynamicObjectUtil.getPkValue(branch, "saleorg");

        // 库存组织
        model.setItemValueByID("bizorgid", orgId);
        // Whatever customer and member the order had before is replaced by the branch default
        // customer and a zero member.
        model.setValue("terminaltype", "R");
        // 客户
        Object customer = SystemParamUtil.getDefaultCustomer(orgId, branchId);
        model.setValue("customerid", customer);

        // 销售员 操作员 开票员
        model.setItemValueByID("saler", 0L);
        model.setItemValueByID("creator", userId);
        model.setItemValueByID("cashier", userId);
        // 币别字段信息赋值
        CurrencyHelper.getCurrency(Long.valueOf(orgId));
        // Currency, local currency, rate table and finance exchange rate all come from one lookup
        // on the branch and its sales org, which keeps them consistent.
        Map<String, Object> currencyMap = CurrencyHelper.initCurrency(branch, orgId);
        model.setItemValueByID("currencyid", currencyMap.get("currencyid"));
        model.setItemValueByID("locurrencyid", currencyMap.get("locurrencyid"));
        model.setItemValueByID("exratetable", currencyMap.get("exratetable")); // 汇率表
        model.setValue("financeexchangerate", currencyMap.get("financeexchangerate"));

        // 默认赋值
        model.setItemValueByID("member", 0L);

        model.setValue("customername", "");
        model.setValue("customerphone", "");
        model.setValue("customeraddress", "");
        model.setValue("sourcebillno", "");
        model.setValue("initialbillno", "");
        // 删除商品分录已有数据
        model.deleteEntryData("goodsentryentity");
        // 新增商品分录
        model.createNewEntryRow("goodsentryentity");
    }

}
