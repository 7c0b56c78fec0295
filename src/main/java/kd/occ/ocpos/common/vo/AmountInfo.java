/*
 * Carries one line's figures into and out of an amount calculation done elsewhere; the class
 * itself computes, rounds and checks nothing. Unset fields read as null for the amounts and rates,
 * false for the tax flag and 0 for the three precisions, so a caller must set every input the
 * calculation reads. Results sit beside the inputs in the same object, so a reused instance keeps
 * its earlier results until they are overwritten.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;

/**
 * Input and result of AmountHelper.getAmount: the line's quantity, prices, tax rate (in percent),
 * discount and precisions go in; prices, amounts, discount and tax, and their local-currency
 * figures when an exchange rate is given, come back.
 */
public class AmountInfo {

    /** 是否含税取价 */
    private boolean tax;

    /**
     * Quantity of the line; no sign or scale is enforced here.
     */
    private BigDecimal qty;

    /** 单价（不含税） */
    private BigDecimal price;

    /** 含税单价 */
    private BigDecimal priceAndTax;

    /** 税率，百分数，如 13 */
    private BigDecimal taxRate;

    /** 折扣方式 */
    private String discountType;

    /** 折扣率（百分数）或单位折扣额 */
    private BigDecimal discountRate;

    /** 金额精度 */
    private int settleAmtPrecision;

    /** 单价精度 */
    private int settlePricePrecision;

    /** 本位币金额精度 */
    private int currencyAmtPrecision;

    /** 汇率 */
    private BigDecimal exChangeRate;

    /** 金额 */
    private BigDecimal amount;

    /** 折扣额 */
    private BigDecimal discountAmount;

    /** 税额 */
    private BigDecimal taxAmount;

    /** 价税合计 */
    private BigDecimal amountAndTax;

    /** 本位币金额 */
    private BigDecimal curAmount;

    /** 本位币税额 */
    private BigDecimal curTaxAmount;

    /** 本位币价税合计 */
    private BigDecimal curAmountAndTax;

    public boolean isTax() {
        return tax;
    }

    /**
     * Only stores the flag; nothing here derives price from priceAndTax or the reverse.
     */
    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * Stored as given, with no conversion between percent and fraction, so 13 stays 13.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    /**
     * How this value is read depends on discountType, a free text that is not checked against it
     * here.
     */
    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    /**
     * Any int is accepted, a negative one included; if never set, it reads 0.
     */
    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    /**
     * BigDecimal values are immutable, so the getters can hand out the stored values without
     * letting a caller change this object.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    /**
     * Null until a result is set into it, so a fresh instance reads null here, not zero.
     */
    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }
}
