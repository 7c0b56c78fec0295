// Replacement for the suite's ocbase F7Utils: the status, enable and data scope filters of lookups.
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

/**
 * Each call gives a new filter, which callers extend with and/or. Status "C" is audited, enable
 * "1" is enabled.
 */
public class F7Utils {

    /** Audited and enabled. */
    public static QFilter getCommonStatusFilter() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        return filter;
    }

    /** Enabled. */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", "1");
    }

    /** Enabled, for records that callers then narrow further (status included where they need it). */
    public static QFilter getEnableStatus() {
        return new QFilter("enable", "=", "1");
    }

    /** Audited data. */
    public static QFilter getDataStatus() {
        return new QFilter("status", "=", "C");
    }

    /**
     * The records of the entity the org may use: those it created, and those created by no org
     * (shared). The app id names the entity's application and does not change the filter here.
     */
    public static QFilter getDataScopeFilter(String appId, String entityName, long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.or(QFilter.isNull("createorg"));
        return filter;
    }

    /** A filter no record passes (no record has id 0). */
    public static QFilter getEveFalseFilter() {
        return new QFilter("id", "=", 0L);
    }
}
