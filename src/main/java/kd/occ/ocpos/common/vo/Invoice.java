/*
 * Holds both sides of one invoice exchange on a single mutable object: the buyer, totals and lines
 * going out in a request, and the issued code, number and date coming back. Only the three totals
 * start at zero; every text, the line list and the date start null. The setters store what they
 * are given without checks or copies, so a list or Date passed in stays shared with the caller,
 * and a setter can still put null into a total.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * An invoice of the invoice cloud: the request built from a sale order and its retail order,
 * and the code, number and details the cloud returns. Amounts not set are zero (a retail order
 * without lines gives none, and the content check then rejects the invoice).
 */
public class Invoice {

    /** 流水号（零售开单单号） */
    private String serialNo;

    /** 发票类型：0 蓝票，1 红票 */
    private String type;

    /** 含税标记：1 含税 */
    private String taxFlag;

    /** 清单标记：0 非清单 */
    private String inventoryFlag;

    /** 清单项目名称 */
    private String inventoryProjectName;

    /** 购买方名称 */
    private String buyerName;

    /** 购买方税号 */
    private String buyerTaxNo;

    /** 购买方银行账号 */
    private String buyerAccount;

    /** 购买方地址 */
    private String address;

    /** 购买方固定电话 */
    private String telephoneNumber;

    /** 购买方手机号 */
    private String mobileNumber;

    /** 购买方邮箱 */
    private String buyerEmail;

    /** 金额合计（不含税） */
    private BigDecimal amount = BigDecimal.ZERO;

    /** 价税合计 */
    private BigDecimal taxAmount = BigDecimal.ZERO;

    /** 税额合计 */
    private BigDecimal totalTaxAmount = BigDecimal.ZERO;

    /** 开票人 */
    private String drawer;

    /** 复核人 */
    private String reviewer;

    /** 收款人 */
    private String payee;

    /** 备注 */
    private String remark;

    /** 红票对应的原发票代码 */
    private String originalInvoiceCode;

    /** 红票对应的原发票号码 */
    private String originalInvoiceNo;

    /** 发票明细 */
    private List<InvoiceGoodDetail> itemList;

    /** 发票代码 */
    private String invoiceCode;

    /** 发票号码 */
    private String invoiceNo;

    /** 开票日期 */
    private Date dataTime;

    /** PDF 地址；the invoice query does not fill it. */
    private String pdfUrl;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getType() {
        return type;
    }

    /**
     * Any text is stored; nothing here limits it to "0" or "1".
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getTaxFlag() {
        return taxFlag;
    }

    public void setTaxFlag(String taxFlag) {
        this.taxFlag = taxFlag;
    }

    public String getInventoryFlag() {
        return inventoryFlag;
    }

    public void setInventoryFlag(String inventoryFlag) {
        this.inventoryFlag = inventoryFlag;
    }

    public String getInventoryProjectName() {
        return inventoryProjectName;
    }

    public void setInventoryProjectName(String inventoryProjectName) {
        this.inventoryProjectName = inventoryProjectName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    /**
     * No format or length check happens here.
     */
    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    /**
     * Reads 0 on a fresh invoice because of the field's initial value, not because anything summed
     * the lines.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Per the field comments, this is the tax-inclusive total and getTotalTaxAmount is the tax
     * alone. So a net amount of 100 with tax of 13 gives 113 here and 13 there; the names read the
     * other way round.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    /**
     * Passing null here replaces the zero start value, so later readers must allow for null.
     */
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Null unless set; nothing here ties it to the invoice type.
     */
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Returns the stored list itself, so adding or removing lines through it changes this invoice;
     * it is null until setItemList is called.
     */
    public List<InvoiceGoodDetail> getItemList() {
        return itemList;
    }

    /**
     * No copy is made, and the totals are not recomputed from the lines.
     */
    public void setItemList(List<InvoiceGoodDetail> itemList) {
        this.itemList = itemList;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * java.util.Date is mutable, so changing the returned object changes this invoice's date.
     */
    public Date getDataTime() {
        return dataTime;
    }

    public void setDataTime(Date dataTime) {
        this.dataTime = dataTime;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }
}
