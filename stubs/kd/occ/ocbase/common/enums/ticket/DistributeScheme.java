// Replacement for the suite's ocbase DistributeScheme: categories of a ticket distribution scheme.
package kd.occ.ocbase.common.enums.ticket;

/**
 * "schemecategory" of a ticket distribution scheme; getName() gives the stored code.
 */
public enum DistributeScheme {

    /** 线上活动 */
    ONLINE_ACTIVITY("B");

    private final String name;

    DistributeScheme(String name) {
        this.name = name;
    }

    /** The category code as stored in "schemecategory". */
    public String getName() {
        return name;
    }
}
