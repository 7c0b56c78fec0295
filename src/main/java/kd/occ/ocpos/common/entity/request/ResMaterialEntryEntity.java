/*
 * Immutable result line whose fields are all final and set by the eight-argument constructor. Only
 * entryId has a getter; the quantity and amounts are stored but not exposed through methods here.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;

/**
 * One goods line in a promotion result. entryId is the 0-based row index of the line on the bill.
 */
public class ResMaterialEntryEntity {

    private final int entryId;

    private final String materialId;

    private final BigDecimal qty;

    private final BigDecimal promotionAmount;

    private final BigDecimal promotionPrice;

    private final BigDecimal discount;

    /** 优惠金额 */
    private final BigDecimal disAmount;

    /** 分摊优惠金额 */
    private final BigDecimal shareDisAmount;

    /**
     * Arguments follow field order, and five neighbouring BigDecimal parameters share a type, so
     * swapping two compiles without complaint and stores wrong amounts.
     */
    public ResMaterialEntryEntity(int entryId, String materialId, BigDecimal qty, BigDecimal promotionAmount,
                                  BigDecimal promotionPrice, BigDecimal discount, BigDecimal disAmount,
                                  BigDecimal shareDisAmount) {
        this.entryId = entryId;
        this.materialId = materialId;
        this.qty = qty;
        this.promotionAmount = promotionAmount;
        this.promotionPrice = promotionPrice;
        this.discount = discount;
        this.disAmount = disAmount;
        this.shareDisAmount = shareDisAmount;
    }

    public int getEntryId() {
        return entryId;
    }
}
