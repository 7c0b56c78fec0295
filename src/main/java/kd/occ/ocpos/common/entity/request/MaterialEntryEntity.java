/*
 * Immutable value object: every field is final and set once by the twelve-argument constructor,
 * and only getters follow, so a line cannot change after it is built. The constructor stores the
 * references it is given, so the categories list is the caller's own list and later changes to it
 * show through this object.
 */
package kd.occ.ocpos.common.entity.request;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One goods line of a promotion request. entryId is the line's row index on the bill. It is
 * Serializable so a request can be deep-copied before matching, and its getters let fastjson log
 * it.
 */
public class MaterialEntryEntity implements Serializable {

    /**
     * Explicit version for Java serialization, so a serialized copy reads back into this class
     * without a computed version mismatch; change it if the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private final int entryId;

    private final String materialId;

    private final String materialName;

    private final String unitId;

    private final String auxId;

    private final BigDecimal retailPrice;

    /**
     * Quantity is a BigDecimal, so fractional quantities keep their exact value.
     */
    private final BigDecimal qty;

    private final String brandId;

    /** 商品分类id */
    private final List<String> categories;

    /** 销售属性id */
    private final Long saleAttr;

    /** 库存类型id */
    private final Long inventoryType;

    /** 是否已改价 */
    private final boolean changePrice;

    /**
     * Arguments follow the field order, and several neighbours share a type (four Strings in a
     * row, two BigDecimals, two Longs), so swapped arguments compile without complaint and give a
     * wrong line.
     */
    public MaterialEntryEntity(int entryId, String materialId, String materialName, String unitId, String auxId,
                               BigDecimal retailPrice, BigDecimal qty, String brandId, List<String> categories,
                               Long saleAttr, Long inventoryType, boolean changePrice) {
        this.entryId = entryId;
        this.materialId = materialId;
        this.materialName = materialName;
        this.unitId = unitId;
        this.auxId = auxId;
        this.retailPrice = retailPrice;
        this.qty = qty;
        this.brandId = brandId;
        this.categories = categories;
        // saleAttr and inventoryType are boxed Longs and can hold null, unlike the primitive
        // entryId and changePrice.
        this.saleAttr = saleAttr;
        this.inventoryType = inventoryType;
        this.changePrice = changePrice;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getMaterialId() {
        return materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getAuxId() {
        return auxId;
    }

    public BigDecimal getRetailPrice() {
        return retailPrice;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getBrandId() {
        return brandId;
    }

    public List<String> getCategories() {
        return categories;
    }

    public Long getSaleAttr() {
        return saleAttr;
    }

    public Long getInventoryType() {
        return inventoryType;
    }

    public boolean isChangePrice() {
        return changePrice;
    }
}
