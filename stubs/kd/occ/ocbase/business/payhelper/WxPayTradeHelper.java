// Replacement for the suite's ocbase WxPayTradeHelper: stand-in for the WeChat pay order query; the trade stays unpaid (NOTPAY) unless a test sets it paid.
package kd.occ.ocbase.business.payhelper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

/**
 * No gateway is reached: the query answers return_code and result_code SUCCESS with trade_state
 * NOTPAY (the trade is not paid), or SUCCESS after a test calls {@link #setPaid(boolean)} with
 * true.
 */
public class WxPayTradeHelper {

    private static volatile boolean paid;

    /** For tests only: whether the queried trades count as paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Order query of a trade, by WeChat transaction id or merchant order number, with the app's pay
     * config.
     */
    public static JSONObject tradeQuery(Map<String, String> payConfig, String billNo, String transactionId,
                                        String outTradeNo, long operatorId, Date operaTime) {
        // payConfig, billNo, operatorId and operaTime are ignored here, while the real query asks
        // WeChat under the app's pay config.
        JSONObject response = new JSONObject();
        response.put("return_code", "SUCCESS");
        response.put("return_msg", "OK");
        response.put("result_code", "SUCCESS");
        response.put("out_trade_no", outTradeNo);
        if (paid) {
            response.put("trade_state", "SUCCESS");
            response.put("trade_state_desc", "支付成功");
            response.put("transaction_id", transactionId == null || transactionId.isEmpty()
                    ? UUID.randomUUID().toString().replace("-", "") : transactionId);
        } else {
            response.put("trade_state", "NOTPAY");
            response.put("trade_state_desc", "订单未支付");
        }
        return response;
    }
}
