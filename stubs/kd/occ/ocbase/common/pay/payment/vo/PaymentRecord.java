// Replacement for the suite's ocbase PaymentRecord: one payment or refund of a bill.
package kd.occ.ocbase.common.pay.payment.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One settlement line of a bill: the bill, the pay way and amount, and what the pay way needs
 * (credit account, ticket, card, gateway order number). The payment flow is written from it.
 * The bank card and instalment fields are not filled anywhere in this program and keep their
 * defaults.
 */
public class PaymentRecord {

    private long billId;

    private String billNo;

    private DynamicObject saleorg;

    private DynamicObject branch;

    private long sourcebillId;

    private long payFlowId;

    private DynamicObject payWay;

    private DynamicObject payWayType;

    private DynamicObject payCurrency;

    private BigDecimal amount;

    private BigDecimal wipeAmount;

    private Date paytime;

    private String payStatus;

    private String orderNo;

    private String bankExchangeNo;

    private String cardNo;

    private long creditAccountId;

    private long creditFlowId;

    private long ticketTypeId;

    private DynamicObject ticketType;

    private long ticketInfoId;

    private DynamicObject ticketInfo;

    private String errorMsg;

    private BigDecimal rewardPoint;

    private DynamicObject bankType;

    private DynamicObject bankNo;

    private long bankStageActId;

    private int stageNums;

    private BigDecimal stageFee;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public DynamicObject getSaleorg() {
        return saleorg;
    }

    public void setSaleorg(DynamicObject saleorg) {
        this.saleorg = saleorg;
    }

    public DynamicObject getBranch() {
        return branch;
    }

    public void setBranch(DynamicObject branch) {
        this.branch = branch;
    }

    public long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public long getPayFlowId() {
        return payFlowId;
    }

    public void setPayFlowId(long payFlowId) {
        this.payFlowId = payFlowId;
    }

    public DynamicObject getPayWay() {
        return payWay;
    }

    public void setPayWay(DynamicObject payWay) {
        this.payWay = payWay;
    }

    public DynamicObject getPayWayType() {
        return payWayType;
    }

    public void setPayWayType(DynamicObject payWayType) {
        this.payWayType = payWayType;
    }

    public DynamicObject getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(DynamicObject payCurrency) {
        this.payCurrency = payCurrency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getWipeAmount() {
        return wipeAmount;
    }

    public void setWipeAmount(BigDecimal wipeAmount) {
        this.wipeAmount = wipeAmount;
    }

    public Date getPaytime() {
        return paytime;
    }

    public void setPaytime(Date paytime) {
        this.paytime = paytime;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getBankExchangeNo() {
        return bankExchangeNo;
    }

    public void setBankExchangeNo(String bankExchangeNo) {
        this.bankExchangeNo = bankExchangeNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public long getCreditAccountId() {
        return creditAccountId;
    }

    public void setCreditAccountId(long creditAccountId) {
        this.creditAccountId = creditAccountId;
    }

    public long getCreditFlowId() {
        return creditFlowId;
    }

    public void setCreditFlowId(long creditFlowId) {
        this.creditFlowId = creditFlowId;
    }

    public long getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(long ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    public DynamicObject getTicketType() {
        return ticketType;
    }

    public void setTicketType(DynamicObject ticketType) {
        this.ticketType = ticketType;
    }

    public long getTicketInfoId() {
        return ticketInfoId;
    }

    public void setTicketInfoId(long ticketInfoId) {
        this.ticketInfoId = ticketInfoId;
    }

    public DynamicObject getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(DynamicObject ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** Points used for this payment. */
    public BigDecimal getRewardPoint() {
        return rewardPoint;
    }

    /** Type of the bank card paid with. */
    public DynamicObject getBankType() {
        return bankType;
    }

    /** Bank account paid from. */
    public DynamicObject getBankNo() {
        return bankNo;
    }

    /** Bank instalment activity; 0 when the payment is not in instalments. */
    public long getBankStageActId() {
        return bankStageActId;
    }

    public int getStageNums() {
        return stageNums;
    }

    public BigDecimal getStageFee() {
        return stageFee;
    }
}
