// Replacement for the suite's ocbase PriceFetchParam: the request of a channel price policy lookup.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;

/**
 * What a price policy lookup is asked for: who sells to whom, which item in which unit and
 * quantity, on which date and in which currency. Ids of 0 mean "not given".
 */
public class PriceFetchParam {

    private long ownerId;

    private long saleorgId;

    private long customerId;

    private long policyPriceId;

    private long currencyId;

    private Date orderDate;

    private BigDecimal qty;

    private long itemId;

    private long unitId;

    private long itemSaleAttr;

    private long itemAssistattrId;

    private long materialAssistattrId;

    private long storeTypeId;

    private long businessType;

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getSaleorgId() {
        return saleorgId;
    }

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getPolicyPriceId() {
        return policyPriceId;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getItemSaleAttr() {
        return itemSaleAttr;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public long getItemAssistattrId() {
        return itemAssistattrId;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public long getMaterialAssistattrId() {
        return materialAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    public long getStoreTypeId() {
        return storeTypeId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }
}
