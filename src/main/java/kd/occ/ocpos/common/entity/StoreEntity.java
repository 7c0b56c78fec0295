/*
 * Holds one store row of a plan. The row's id, org and plan ids can only be set. Only storeId and
 * executed are read back.
 */
package kd.occ.ocpos.common.entity;

/**
 * One store row of a promotion plan; executed tells whether the plan runs in that store.
 */
public class StoreEntity {

    /** 分录id */
    private String id;

    private String orgId;

    private String planId;

    private String storeId;

    /**
     * executed defaults to false, so a row left unset counts as not running the plan.
     */
    private boolean executed;

    public void setId(String id) {
        this.id = id;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
