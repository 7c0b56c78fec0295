/*
 * Immutable: every field is final and set by the ten-argument constructor, with getters only for
 * the plan id, the rule id and the detail. schemeType holds one of SchemeTypeEnum's two constants,
 * recording whether the detail applies to single goods or the whole bill.
 */
package kd.occ.ocpos.common.entity.request;

import kd.occ.ocpos.common.enums.promotion.SchemeTypeEnum;

/**
 * A matched promotion plan in a result: the plan, the rule that applied, whether it is a single
 * goods or whole bill scheme, and its detail.
 */
public class ResPromotionEntity {

    private final String id;

    private final String name;

    private final String typeName;

    private final String typeId;

    private final String billNo;

    /**
     * Start and end dates are kept as text, not Date, so they pass on in whatever format the
     * caller supplied.
     */
    private final String startdate;

    private final String enddate;

    private final String promoteRuleId;

    private final SchemeTypeEnum schemeType;

    private final ResPromotionDetailEntity resPromotionDetail;

    /**
     * Eight String parameters come first in a row, so swapped arguments compile without complaint;
     * keep the order of the fields.
     */
    public ResPromotionEntity(String id, String name, String typeName, String typeId, String billNo,
                              String startdate, String enddate, String promoteRuleId,
                              SchemeTypeEnum schemeType, ResPromotionDetailEntity resPromotionDetail) {
        this.id = id;
        this.name = name;
        this.typeName = typeName;
        this.typeId = typeId;
        this.billNo = billNo;
        this.startdate = startdate;
        this.enddate = enddate;
        this.promoteRuleId = promoteRuleId;
        this.schemeType = schemeType;
        this.resPromotionDetail = resPromotionDetail;
    }

    public String getId() {
        return id;
    }

    public String getPromoteRuleId() {
        return promoteRuleId;
    }

    public ResPromotionDetailEntity getResPromotionDetail() {
        return resPromotionDetail;
    }
}
