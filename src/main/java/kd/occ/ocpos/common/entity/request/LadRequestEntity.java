/*
 * Carries the two inputs of ladder matching as plain mutable properties, both null until their
 * setters are called.
 */
package kd.occ.ocpos.common.entity.request;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.PromotionEnum;

/**
 * Input for matching a ladder rule: the promotion bill and its promotion type.
 */
public class LadRequestEntity {

    /**
     * Only the reference to the platform data object is kept; nothing here reads fields from it or
     * checks that it is set.
     */
    private DynamicObject promotion;

    private PromotionEnum promotionType;

    public DynamicObject getPromotion() {
        return promotion;
    }

    public void setPromotion(DynamicObject promotion) {
        this.promotion = promotion;
    }

    public PromotionEnum getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(PromotionEnum promotionType) {
        this.promotionType = promotionType;
    }
}
