/*
 * Mutable holder filled through setters. resPromotion and the promotions list are separate
 * references, and nothing here keeps them in step or checks that the main promotion is in the
 * list.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

/**
 * One candidate outcome for a sale order: the main promotion (whose discount orders the
 * candidates) and all promotions applied together in it.
 */
public class ResMultiPromotionEntity {

    /** 是否可叠加 */
    private boolean combine;

    private ResPromotionEntity resPromotion;

    private List<ResPromotionEntity> promotions;

    /**
     * The flag is primitive, so a result whose setter is never called reads false.
     */
    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    public ResPromotionEntity getResPromotion() {
        return resPromotion;
    }

    public void setResPromotion(ResPromotionEntity resPromotion) {
        this.resPromotion = resPromotion;
    }

    public List<ResPromotionEntity> getPromotions() {
        return promotions;
    }

    public void setPromotions(List<ResPromotionEntity> promotions) {
        this.promotions = promotions;
    }
}
