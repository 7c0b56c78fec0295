/*
 * Holds one date row of a plan. The enum gives the kind of scope, and dateText holds its wording.
 * planId can only be set.
 */
package kd.occ.ocpos.common.entity;

import kd.occ.ocbase.common.enums.TimeScopeEnum;

/**
 * One date row of a promotion plan: the kind of date scope and its text, e.g. "仅单周".
 */
public class TimeScopeEntity {

    private String planId;

    /**
     * dateText is free text, and nothing here checks it against timeScopeEnum.
     */
    private String dateText;

    private TimeScopeEnum timeScopeEnum;

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public TimeScopeEnum getTimeScopeEnum() {
        return timeScopeEnum;
    }

    public void setTimeScopeEnum(TimeScopeEnum timeScopeEnum) {
        this.timeScopeEnum = timeScopeEnum;
    }
}
