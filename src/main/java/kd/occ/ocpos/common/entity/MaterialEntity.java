/*
 * Describes one promotion goods condition as a mutable holder that the plan reader fills with
 * setters, or that is built with the six-argument constructor when a plan is narrowed to the
 * request lines that passed. The id fields are text, and quantities are whole numbers. saleAttr
 * and inventoryType always start as empty lists, so a condition limits nothing until a list is
 * set. The list getters and setters hand over the live list, not a copy.
 */
package kd.occ.ocpos.common.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.occ.ocpos.common.enums.promotion.MaterialTypeEnum;

/**
 * One goods condition of a promotion plan: an item, category, brand, label or unit entry, with
 * its quantity, prices and the sales attributes and inventory types it is limited to. Empty
 * attribute or inventory type lists mean no limit.
 */
public class MaterialEntity {

    /** 分录序号, 从0开始 */
    private int id;

    /**
     * There is only a setter, so this class never gives back the plan id it was tied to.
     */
    private String planId;

    /**
     * type stays null on conditions built with the six-argument constructor.
     */
    private MaterialTypeEnum type;

    /** 商品id */
    private String objectId;

    private String materialName;

    /**
     * Like objectId, the class, brand, unit, label and barcode ids are text and stay null until
     * set.
     */
    private String materialClassId;

    private String materialBrandId;

    private String materialUnitId;

    private String materialLabelId;

    private String materialBarcodeId;

    /** 型号 */
    private String materialField;

    /** 是否排除 */
    private boolean except;

    /** 辅助属性id, 空时为"0" */
    private String auxId;

    /**
     * qty is a whole number and defaults to 0 when never set.
     */
    private int qty;

    /**
     * price, promotionPrice, promotionAmount and discount stay null until set, so callers must
     * check for null before any BigDecimal arithmetic.
     */
    private BigDecimal price;

    private BigDecimal promotionPrice;

    private BigDecimal promotionAmount;

    private BigDecimal discount;

    /** 销售属性id */
    private List<Long> saleAttr = new ArrayList<>();

    /** 库存类型id */
    private List<Long> inventoryType = new ArrayList<>();

    /**
     * Every field keeps its default except saleAttr and inventoryType, which are already empty
     * lists.
     */
    public MaterialEntity() {
    }

    /**
     * A condition for one request line, used when a plan is narrowed to the lines that passed.
     */
    public MaterialEntity(int id, String objectId, int qty, BigDecimal promotionAmount,
                          BigDecimal promotionPrice, BigDecimal discount) {
        this.id = id;
        this.objectId = objectId;
        this.qty = qty;
        this.promotionAmount = promotionAmount;
        this.promotionPrice = promotionPrice;
        this.discount = discount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public MaterialTypeEnum getType() {
        return type;
    }

    public void setType(MaterialTypeEnum type) {
        this.type = type;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getMaterialClassId() {
        return materialClassId;
    }

    public void setMaterialClassId(String materialClassId) {
        this.materialClassId = materialClassId;
    }

    public String getMaterialBrandId() {
        return materialBrandId;
    }

    public void setMaterialBrandId(String materialBrandId) {
        this.materialBrandId = materialBrandId;
    }

    public String getMaterialUnitId() {
        return materialUnitId;
    }

    public void setMaterialUnitId(String materialUnitId) {
        this.materialUnitId = materialUnitId;
    }

    public void setMaterialLabelId(String materialLabelId) {
        this.materialLabelId = materialLabelId;
    }

    public void setMaterialBarcodeId(String materialBarcodeId) {
        this.materialBarcodeId = materialBarcodeId;
    }

    public void setMaterialField(String materialField) {
        this.materialField = materialField;
    }

    public void setExcept(boolean except) {
        this.except = except;
    }

    public String getAuxId() {
        return auxId;
    }

    public void setAuxId(String auxId) {
        this.auxId = auxId;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(BigDecimal promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    public BigDecimal getPromotionAmount() {
        return promotionAmount;
    }

    public void setPromotionAmount(BigDecimal promotionAmount) {
        this.promotionAmount = promotionAmount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    /**
     * Returns the live list, so adding to it changes this condition's limit.
     */
    public List<Long> getSaleAttr() {
        return saleAttr;
    }

    /**
     * Stores the caller's list itself. Passing null replaces the empty default, and getSaleAttr
     * then returns null instead of an empty list.
     */
    public void setSaleAttr(List<Long> saleAttr) {
        this.saleAttr = saleAttr;
    }

    public List<Long> getInventoryType() {
        return inventoryType;
    }

    /**
     * Stores the list itself, as setSaleAttr does. A null here makes getInventoryType return null.
     */
    public void setInventoryType(List<Long> inventoryType) {
        this.inventoryType = inventoryType;
    }
}
