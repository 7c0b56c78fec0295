// Replacement for the suite's ocbase CheckOutCounterInfo: the bill and store a barcode payment is made for.
package kd.occ.ocbase.common.pay.config;

import java.util.Date;

/**
 * What a pay gateway is told about the paying bill: its number, who made it and when, the store,
 * the subject and (for WeChat) a body and client IP.
 */
public class CheckOutCounterInfo {

    private String billNo;

    private long operatorId;

    private Date operaTime;

    private long storeId;

    private String subject;

    private String body;

    private String spbillCreateIp;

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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSpbillCreateIp() {
        return spbillCreateIp;
    }

    public void setSpbillCreateIp(String spbillCreateIp) {
        this.spbillCreateIp = spbillCreateIp;
    }
}
