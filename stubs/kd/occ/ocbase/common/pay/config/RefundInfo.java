// Replacement for the suite's ocbase RefundInfo: the bill, store and original payment a refund is made for.
package kd.occ.ocbase.common.pay.config;

import java.util.Date;

/**
 * What a pay gateway is told about a refund: the refunding bill, who made it and when, the store
 * and the order number of the payment being refunded.
 */
public class RefundInfo {

    private String billNo;

    private long operatorId;

    private Date operaTime;

    private long storeId;

    private String outTradeNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public Date getOperaTime() {
        return operaTime;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
