/*
 * Immutable: the constructor stores the amount and the three lists by reference, and only the
 * discount amount and the goods lines have getters. All three lists use ResMaterialEntryEntity, so
 * gift and bundle lines carry the same fields as goods lines.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;
import java.util.List;

/**
 * What a matched promotion gives: the total discount amount and the goods lines it covers, plus
 * gift and bundle lines when there are any.
 */
public class ResPromotionDetailEntity {

    private final BigDecimal disAmount;

    private final List<ResMaterialEntryEntity> materialEntries;

    /** 赠品行 */
    private final List<ResMaterialEntryEntity> giftEntries;

    /** 搭售行 */
    private final List<ResMaterialEntryEntity> bindEntries;

    public ResPromotionDetailEntity(BigDecimal disAmount, List<ResMaterialEntryEntity> materialEntries,
                                    List<ResMaterialEntryEntity> giftEntries, List<ResMaterialEntryEntity> bindEntries) {
        this.disAmount = disAmount;
        this.materialEntries = materialEntries;
        this.giftEntries = giftEntries;
        this.bindEntries = bindEntries;
    }

    public BigDecimal getDisAmount() {
        return disAmount;
    }

    public List<ResMaterialEntryEntity> getMaterialEntries() {
        return materialEntries;
    }
}
