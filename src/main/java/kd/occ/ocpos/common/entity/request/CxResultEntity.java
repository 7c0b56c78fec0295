/*
 * Pairs the matched promotions with the plans that did not match. Both lists are stored as given.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

import kd.occ.ocpos.common.entity.UnMatchPlansEntity;

/**
 * Result of matching a sale order: the promotions found, sorted by discount amount, and the
 * plans that did not match.
 */
public class CxResultEntity {

    private final List<ResMultiPromotionEntity> resMultiPromotion;

    private final List<UnMatchPlansEntity> unMatchPlan;

    /**
     * The lists are kept by reference and are not sorted here. Whoever builds the result must sort
     * the promotions by discount amount first.
     */
    public CxResultEntity(List<ResMultiPromotionEntity> resMultiPromotion, List<UnMatchPlansEntity> unMatchPlan) {
        this.resMultiPromotion = resMultiPromotion;
        this.unMatchPlan = unMatchPlan;
    }

    public List<ResMultiPromotionEntity> getResMultiPromotion() {
        return resMultiPromotion;
    }

    public List<UnMatchPlansEntity> getUnMatchPlan() {
        return unMatchPlan;
    }
}
