/*
 * Carries one shift hand-over between the query and the bill: header values, three totals and five
 * payment lists. Position i in paytype, currency, exchangerate, payamount and paycuramount
 * together describes the i-th payment line, so the lists must be filled in the same order and to
 * the same length. Nothing in the class checks that, nor that the length equals tradeCount. The
 * ids are Long wrappers and may be null, while tradeCount is a primitive int that reads 0 when
 * unset.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A cashier's shift hand-over: header figures of the ocpos_shift bill, and one element per
 * payment line in each of the parallel payment lists (tradeCount lines).
 */
public class ShiftQueryVO {

    /** 单据状态 */
    private String billstatus;

    /** 组织 */
    private Long org;

    /** 门店 */
    private Long shiftStore;

    /** 收银员 */
    private Long shiftCashier;

    /** 交班日期 */
    private Date bizdate;

    /** 交班开始时间 */
    private Date startdate;

    /** 交班截止时间 */
    private Date enddate;

    /** 开始单号 */
    private String startBillno;

    /** 截止单号 */
    private String endBillno;

    /** 付款行数 */
    private int tradeCount;

    /** 实交金额 */
    private BigDecimal sumAmount;

    /** 收款金额 */
    private BigDecimal collectAmount;

    /** 退款金额 */
    private BigDecimal refundAmount;

    /** 付款方式 */
    private List<Long> paytype;

    /** 币别 */
    private List<Long> currency;

    /** 汇率 */
    private List<BigDecimal> exchangerate;

    /** 原币金额 */
    private List<BigDecimal> payamount;

    /** 本位币金额 */
    private List<BigDecimal> paycuramount;

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getShiftStore() {
        return shiftStore;
    }

    public void setShiftStore(Long shiftStore) {
        this.shiftStore = shiftStore;
    }

    public Long getShiftCashier() {
        return shiftCashier;
    }

    public void setShiftCashier(Long shiftCashier) {
        this.shiftCashier = shiftCashier;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public Date getStartdate() {
        return startdate;
    }

    /**
     * Start and end are stored independently; nothing here checks that the start comes before the
     * end.
     */
    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public String getStartBillno() {
        return startBillno;
    }

    public void setStartBillno(String startBillno) {
        this.startBillno = startBillno;
    }

    public String getEndBillno() {
        return endBillno;
    }

    public void setEndBillno(String endBillno) {
        this.endBillno = endBillno;
    }

    public int getTradeCount() {
        return tradeCount;
    }

    /**
     * Not derived from the size of the payment lists, so it must be set to match them.
     */
    public void setTradeCount(int tradeCount) {
        this.tradeCount = tradeCount;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    /**
     * Stored as given; nothing here combines collectAmount and refundAmount into it.
     */
    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public BigDecimal getCollectAmount() {
        return collectAmount;
    }

    public void setCollectAmount(BigDecimal collectAmount) {
        this.collectAmount = collectAmount;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public List<Long> getPaytype() {
        return paytype;
    }

    /**
     * Stores the caller's list, not a copy, so appending to that list later also changes this
     * object.
     */
    public void setPaytype(List<Long> paytype) {
        this.paytype = paytype;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    /**
     * Read together with payamount and paycuramount at the same index; the three are not
     * reconciled here.
     */
    public List<BigDecimal> getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(List<BigDecimal> exchangerate) {
        this.exchangerate = exchangerate;
    }

    public List<BigDecimal> getPayamount() {
        return payamount;
    }

    public void setPayamount(List<BigDecimal> payamount) {
        this.payamount = payamount;
    }

    /**
     * Null when never set, not an empty list.
     */
    public List<BigDecimal> getPaycuramount() {
        return paycuramount;
    }

    public void setPaycuramount(List<BigDecimal> paycuramount) {
        this.paycuramount = paycuramount;
    }
}
