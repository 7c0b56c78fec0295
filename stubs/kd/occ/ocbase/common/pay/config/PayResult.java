// Replacement for the suite's ocbase PayResult: what a pay gateway answered.
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

/**
 * The outcome of a payment call, the gateway's reply and, on failure, the error text.
 */
public class PayResult {

    private TradeStatus tradeStatus;

    private JSONObject payResponse;

    private String errorMessage;

    public TradeStatus getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(TradeStatus tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public JSONObject getPayResponse() {
        return payResponse;
    }

    public void setPayResponse(JSONObject payResponse) {
        this.payResponse = payResponse;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
