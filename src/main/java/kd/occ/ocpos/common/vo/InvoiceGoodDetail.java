/*
 * Describes one invoice line: name, unit, quantity, tax-inclusive price and amount, tax rate and
 * tax, and the tax-classification flags. The class only stores these values and derives none of
 * them from another. Amounts, rates and the classification id start null, and the codes and flags
 * are free texts with no check here. Every field type used (String, BigDecimal, Long) is itself
 * serializable, so a copy made by serialization shares no objects with the line it came from.
 */
package kd.occ.ocpos.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One goods (or discount) line of an invoice sent to the invoice cloud. The list of lines is
 * serialized as it is into the request's "items", so the property names here are the item field
 * names of the request. Serializable so a line can be deep-copied into its discount line.
 */
public class InvoiceGoodDetail implements Serializable {

    /**
     * Kept fixed, so a line that is serialized and read back keeps matching this class even after
     * fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** 商品名称 */
    private String goodsName;

    /** 计量单位名称 */
    private String unit;

    /** 规格型号 */
    private String specModel;

    /** 数量 */
    private BigDecimal num;

    /** 单价（含税） */
    private BigDecimal unitPrice;

    /** 金额（含税） */
    private BigDecimal detailAmount;

    /** 税率，小数，如 0.13 */
    private BigDecimal taxRate;

    /** 税额 */
    private BigDecimal taxAmount;

    /** 折扣类型：0 无折扣，1 折扣行，2 被折扣行 */
    private String discountType;

    /** 税收分类编码（19位） */
    private String goodsCode;

    /** 税收分类编码记录 id，用于查出 goodsCode */
    private Long taxClassCodeId;

    /** 是否享受优惠政策 */
    private String preferentialPolicy;

    /** 增值税特殊管理 */
    private String vatException;

    /** 零税率标识 */
    private String zeroTaxRateFlag;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getNum() {
        return num;
    }

    /**
     * Quantity as given; nothing recomputes detailAmount from num and unitPrice.
     */
    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * Stored as passed; a percent such as 13 would not be converted to 0.13 here.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    /**
     * Any text is accepted; nothing here pairs a discount line with the line it discounts.
     */
    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    /**
     * The length of the code is not checked here.
     */
    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    /**
     * A Long, so it can be null when no classification record is set; unboxing null to a long
     * would throw.
     */
    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public void setTaxClassCodeId(Long taxClassCodeId) {
        this.taxClassCodeId = taxClassCodeId;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
