/*
 * Carries one goods line (store, member, item, units and quantities) into the inventory check
 * chosen by its operation text; nothing in the class selects or runs that check. The ids are
 * primitive longs, so an id that was never set reads 0 and cannot be null, while the quantities,
 * time, name and operation read null. Unit and base-unit quantities are held side by side, and no
 * conversion between them happens here.
 */
package kd.occ.ocpos.common.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One goods line of an online-store self-pickup request. The operation picks the inventory
 * strategy (add to cart, select property, create order, ...) that checks the line.
 */
public class OlStoreInventoryVO {

    /** 操作：selectproperty、addcart、createorder、reserve、cancelorder */
    private String operation;

    /** 门店（渠道） */
    private long branchId;

    /** 会员 */
    private long memberId;

    /** 商品 */
    private long itemId;

    /** 物料 */
    private long materialId;

    /** 单位 */
    private long unitId;

    /** 单位数量 */
    private BigDecimal unitQty;

    /** 基本单位 */
    private long baseUnitId;

    /** 基本单位数量 */
    private BigDecimal baseUnitQty;

    /** 辅助属性 */
    private long auxPtyId;

    /** 配送（提货）时间 */
    private Date deliveryTime;

    /** 商品名称 */
    private String itemName;

    /** 单据 id（取消预留时用） */
    private long billId;

    /** 要预留库存的零售开单（预留时用） */
    private DynamicObject dynamicObject;

    public String getOperation() {
        return operation;
    }

    /**
     * Any text is stored; nothing here checks it against the known operations.
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getBranchId() {
        return branchId;
    }

    public void setBranchId(long branchId) {
        this.branchId = branchId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getUnitQty() {
        return unitQty;
    }

    public void setUnitQty(BigDecimal unitQty) {
        this.unitQty = unitQty;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public BigDecimal getBaseUnitQty() {
        return baseUnitQty;
    }

    /**
     * Not derived from unitQty, so a caller must set both if both are read.
     */
    public void setBaseUnitQty(BigDecimal baseUnitQty) {
        this.baseUnitQty = baseUnitQty;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    /**
     * An explicit 0 and a value that was never set look the same.
     */
    public void setAuxPtyId(long auxPtyId) {
        this.auxPtyId = auxPtyId;
    }

    public Date getDeliveryTime() {
        return deliveryTime;
    }

    /**
     * The Date is kept, not copied, so later changes the caller makes to it show here.
     */
    public void setDeliveryTime(Date deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    /**
     * Keeps the caller's record object, so changes made to it later are visible through this line.
     */
    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }
}
