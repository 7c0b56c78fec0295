/*
 * Immutable pair set once by the constructor, which keeps the passed plan list by reference rather
 * than copying it.
 */
package kd.occ.ocpos.common.result;

import java.util.List;

import kd.occ.ocpos.common.entity.PlanEntity;

/**
 * The promotion plans loaded for matching, with an optional message.
 */
public class AllPlanResult {

    private final List<PlanEntity> planEntityList;

    private final String msg;

    public AllPlanResult(List<PlanEntity> planEntityList, String msg) {
        this.planEntityList = planEntityList;
        this.msg = msg;
    }

    public List<PlanEntity> getPlanEntityList() {
        return planEntityList;
    }
}
