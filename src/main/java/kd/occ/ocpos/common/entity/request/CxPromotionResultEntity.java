/*
 * Holds a matched online-store promotion. The three plan texts are copied when the result is
 * built, so later changes to the plan do not show. The rule and item lists are kept by reference.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

import kd.occ.ocpos.common.entity.PlanEntity;

/**
 * An online-store promotion that matched: the plan's name, type and activity name as they are
 * when the result is made, its rules, and the ids of the items it covers. Its getters let
 * fastjson log it.
 */
public class CxPromotionResultEntity {

    private final String name;

    private final String typeName;

    private final String actName;

    private final List<PromoteRuleResultEntity> promoteRuleList;

    /** 商品id */
    private final List<String> itemList;

    /**
     * plan must not be null. Its name, type name and activity name are read once here, and other
     * plan fields, such as promoteRuleId, are not kept.
     */
    public CxPromotionResultEntity(PlanEntity plan, List<PromoteRuleResultEntity> promoteRuleList, List<String> itemList) {
        this.name = plan.getName();
        this.typeName = plan.getTypeName();
        this.actName = plan.getActname();
        this.promoteRuleList = promoteRuleList;
        this.itemList = itemList;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getActName() {
        return actName;
    }

    public List<PromoteRuleResultEntity> getPromoteRuleList() {
        return promoteRuleList;
    }

    public List<String> getItemList() {
        return itemList;
    }
}
