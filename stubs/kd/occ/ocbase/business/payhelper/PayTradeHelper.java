// Replacement for the suite's ocbase PayTradeHelper: stand-in for the cashier pay gateway (WeChat / Alipay barcode pay and refund); the trade stays unpaid and refunds fail unless a test sets it paid.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;

/**
 * No gateway is reached: a payment answers FAILED ("unpaid") and a refund FAILED, unless a test
 * has called {@link #setPaid(boolean)} with true; then both succeed with replies built from the
 * request.
 */
public class PayTradeHelper {

    /** Refund pay type 1: WeChat. Any other (2): Alipay. */
    private static final long WECHAT = 1L;

    private static volatile boolean paid;

    /** For tests only: whether the gateway takes the payments and refunds asked of it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Barcode payment of an amount for the bill in info, with the pay way and the payer's auth code. */
    public static PayResult getPayData(CheckOutCounterInfo info, long payWayId, String authCode, BigDecimal amount) {
        // payWayId and authCode are ignored in this stub, whereas the real helper sends the
        // payer's auth code to the WeChat or Alipay gateway of the pay way.
        PayResult result = new PayResult();
        if (!paid) {
            result.setTradeStatus(TradeStatus.FAILED);
            result.setErrorMessage("UNPAID: 交易未支付");
            return result;
        }
        JSONObject response = new JSONObject();
        response.put("out_trade_no", info.getBillNo());
        response.put("trade_no", tradeNo());
        response.put("total_amount", amount.toPlainString());
        result.setTradeStatus(TradeStatus.SUCCESS);
        result.setPayResponse(response);
        return result;
    }

    /**
     * Refund of an amount of the payment with the given order number; payType 1 WeChat, 2 Alipay.
     * The reply carries the keys the caller reads for that gateway.
     */
    public static RefundResult getRefundData(RefundInfo refundInfo, long payType, String refundNo,
                                             String outTradeNo, BigDecimal amount) {
        RefundResult result = new RefundResult();
        if (!paid) {
            result.setTradeStatus(TradeStatus.FAILED);
            result.setErrorMessage("UNPAID: 交易未支付，不能退款");
            return result;
        }
        JSONObject response = new JSONObject();
        response.put("out_trade_no", outTradeNo);
        response.put("refund_fee", amount.toPlainString());
        if (payType == WECHAT) {
            response.put("return_code", "SUCCESS");
            response.put("return_msg", "OK");
            response.put("transaction_id", tradeNo());
        } else {
            response.put("trade_no", tradeNo());
        }
        result.setTradeStatus(TradeStatus.SUCCESS);
        result.setRefundResponse(response);
        return result;
    }

    private static String tradeNo() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
