// Replacement for the suite's ocbase RefundResult: what a pay gateway answered to a refund or cancel.
package kd.occ.ocbase.common.pay.config;

import com.alibaba.fastjson.JSONObject;

/**
 * The outcome of a refund call, the gateway's reply and, on failure, the error text.
 */
public class RefundResult {

    private TradeStatus tradeStatus;

    private JSONObject refundResponse;

    private String errorMessage;

    public TradeStatus getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(TradeStatus tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public JSONObject getRefundResponse() {
        return refundResponse;
    }

    public void setRefundResponse(JSONObject refundResponse) {
        this.refundResponse = refundResponse;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
