/*
 * Mutable bean with a no-argument constructor and a getter and setter per field, filled one setter
 * at a time and then written out. Nothing is derived or checked: numeric fields read 0 and object
 * fields read null until set.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;

/**
 * One gift in a gift group: the item, its brand and class names, quantity, barcode, unit,
 * inventory type and promotion price. Its getters let fastjson write it out.
 */
public class PromoteRuleGiftResultEntity {

    private String giftId;

    private String giftName;

    private String giftBrand;

    private String giftClass;

    private int giftNum;

    /** 条码id */
    private long barCode;

    /** 销售单位id */
    private long unit;

    /** 库存类型id */
    private long inventoryType;

    /**
     * The only numeric field held as an object, so it stays null until set while the other numbers
     * read 0.
     */
    private BigDecimal giftPrice;

    public String getGiftId() {
        return giftId;
    }

    public void setGiftId(String giftId) {
        this.giftId = giftId;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getGiftBrand() {
        return giftBrand;
    }

    public void setGiftBrand(String giftBrand) {
        this.giftBrand = giftBrand;
    }

    public String getGiftClass() {
        return giftClass;
    }

    public void setGiftClass(String giftClass) {
        this.giftClass = giftClass;
    }

    public int getGiftNum() {
        return giftNum;
    }

    public void setGiftNum(int giftNum) {
        this.giftNum = giftNum;
    }

    public long getBarCode() {
        return barCode;
    }

    public void setBarCode(long barCode) {
        this.barCode = barCode;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public long getInventoryType() {
        return inventoryType;
    }

    public void setInventoryType(long inventoryType) {
        this.inventoryType = inventoryType;
    }

    public BigDecimal getGiftPrice() {
        return giftPrice;
    }

    public void setGiftPrice(BigDecimal giftPrice) {
        this.giftPrice = giftPrice;
    }
}
