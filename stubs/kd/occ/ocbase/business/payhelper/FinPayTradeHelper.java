// Replacement for the suite's ocbase FinPayTradeHelper: stand-in for the finance pay gateways (finance barcode pay and UnionPay scan pay, their queries, refunds and cancels); trades stay unpaid and refunds fail unless a test sets them paid.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.BarCodePayGoodsDetail;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;

/**
 * No gateway is reached. By default a payment or refund answers FAILED and a trade query answers
 * bizCode TRADE_FAIL ("unpaid"). After a test calls {@link #setPaid(boolean)} with true, payments,
 * refunds, cancels and queries answer TRADE_SUCCESS with replies built from the request.
 * Reading which wallet an auth code belongs to is plain work and always done.
 */
public class FinPayTradeHelper {

    private static final String UNPAID = "UNPAID: 交易未支付";

    private static volatile boolean paid;

    /** For tests only: whether the gateway takes the payments and refunds asked of it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * The wallet of a payer's barcode auth code, by its prefix: WEIXIN (10-15), ALIPAY (25-30),
     * UNIONPAY (62), DCEP (01); "" for any other code.
     */
    public static String parsePaymentCode(String authCode) {
        if (authCode == null || !authCode.matches("\\d{2,}")) {
            return "";
        }
        int prefix = Integer.parseInt(authCode.substring(0, 2));
        if (prefix >= 10 && prefix <= 15) {
            return "WEIXIN";
        } else if (prefix >= 25 && prefix <= 30) {
            return "ALIPAY";
        } else if (prefix == 62) {
            return "UNIONPAY";
        } else if (prefix == 1) {
            return "DCEP";
        }
        return "";
    }

    /** Finance barcode payment of an amount for the bill in info. */
    public static PayResult kingDeeQrCodePay(CheckOutCounterInfo info, List<BarCodePayGoodsDetail> goodsDetails,
                                             String authCode, BigDecimal amount) {
        // goodsDetails and authCode are ignored in this stub, and the outcome turns only on the
        // paid switch, whereas the real helper charges the payer's barcode through the gateway.
        return pay(info, amount);
    }

    /** UnionPay scan barcode payment of an amount for the bill in info. */
    public static PayResult umsQrCodePay(CheckOutCounterInfo info, List<BarCodePayGoodsDetail> goodsDetails,
                                         String authCode, BigDecimal amount) {
        return pay(info, amount);
    }

    /** Finance trade query (transType "1" payment, "12" refund) of a trade number. */
    public static JSONObject kingDeeTradeQuery(String outTradeNo, String transType, long storeId) {
        return query(outTradeNo);
    }

    /** Finance trade query until the trade is settled; the stand-in's trades are always settled. */
    public static JSONObject loopQueryResult(String outTradeNo, String transType, long storeId) {
        return query(outTradeNo);
    }

    /** UnionPay trade query until the trade is settled; the stand-in's trades are always settled. */
    public static JSONObject umsLoopQueryResult(String outTradeNo, String transType, long storeId) {
        return query(outTradeNo);
    }

    /** Finance refund of an amount of the payment refundInfo.getOutTradeNo(). */
    public static RefundResult kingDeeRefund(RefundInfo refundInfo, BigDecimal amount) {
        return refund(refundInfo, amount);
    }

    /** UnionPay refund of an amount of the payment refundInfo.getOutTradeNo(), for the given goods. */
    public static RefundResult umsRefund(RefundInfo refundInfo, List<JSONObject> goodsIds, BigDecimal amount) {
        return refund(refundInfo, amount);
    }

    /** UnionPay same-day cancel of the payment refundInfo.getOutTradeNo(). */
    public static RefundResult umsCancel(RefundInfo refundInfo, BigDecimal amount) {
        return refund(refundInfo, amount);
    }

    private static PayResult pay(CheckOutCounterInfo info, BigDecimal amount) {
        PayResult result = new PayResult();
        if (!paid) {
            result.setTradeStatus(TradeStatus.FAILED);
            result.setErrorMessage(UNPAID);
            return result;
        }
        JSONObject response = success(info.getBillNo());
        response.put("amount", amount.toPlainString());
        result.setTradeStatus(TradeStatus.SUCCESS);
        result.setPayResponse(response);
        return result;
    }

    private static RefundResult refund(RefundInfo refundInfo, BigDecimal amount) {
        RefundResult result = new RefundResult();
        if (!paid) {
            result.setTradeStatus(TradeStatus.FAILED);
            result.setErrorMessage("UNPAID: 交易未支付，不能退款");
            return result;
        }
        JSONObject response = success(newNo());
        response.put("outNo", refundInfo.getOutTradeNo());
        response.put("oriPayOrgTransNo", refundInfo.getOutTradeNo());
        response.put("refundAmount", amount.toPlainString());
        result.setTradeStatus(TradeStatus.SUCCESS);
        result.setRefundResponse(response);
        return result;
    }

    private static JSONObject query(String outTradeNo) {
        if (!paid) {
            JSONObject response = new JSONObject();
            response.put("bizNo", outTradeNo);
            response.put("bizCode", ResponseEnum.TRADE_FAIL.getCode());
            response.put("bizMsg", UNPAID);
            return response;
        }
        return success(outTradeNo);
    }

    /** A TRADE_SUCCESS reply for a trade number, with the gateway's own serial numbers. */
    private static JSONObject success(String bizNo) {
        JSONObject response = new JSONObject();
        response.put("bizNo", bizNo);
        response.put("bizCode", ResponseEnum.TRADE_SUCCESS.getCode());
        response.put("bizMsg", "");
        response.put("orgTransNo", newNo());
        response.put("thirdNo", newNo());
        response.put("transNo", newNo());
        response.put("arrivalTime", new Date());
        return response;
    }

    private static String newNo() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
