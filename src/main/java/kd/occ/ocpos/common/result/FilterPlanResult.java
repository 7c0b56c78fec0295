/*
 * Immutable pair set once by the constructor; both lists are kept by the reference given, so the
 * split stays fixed only as long as the caller leaves those lists alone.
 */
package kd.occ.ocpos.common.result;

import java.util.List;

import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;

/**
 * Plans split by filtering: the ones that matched and the ones rejected with a reason.
 */
public class FilterPlanResult {

    private final List<PlanEntity> planEntityList;

    private final List<UnMatchPlansEntity> unMatchPlansList;

    /**
     * The matched list comes first and the rejected list second; both are List types, so swapped
     * arguments still compile.
     */
    public FilterPlanResult(List<PlanEntity> planEntityList, List<UnMatchPlansEntity> unMatchPlansList) {
        this.planEntityList = planEntityList;
        this.unMatchPlansList = unMatchPlansList;
    }

    public List<PlanEntity> getPlanEntityList() {
        return planEntityList;
    }

    public List<UnMatchPlansEntity> getUnMatchPlansList() {
        return unMatchPlansList;
    }
}
