// Replacement for the suite's ocbase Enable: the stored value of the "enable" field.
package kd.occ.ocbase.common.enums;

/**
 * Value of an enabled record's "enable" field, used as is in filters.
 */
public final class Enable {

    /** 可用 */
    public static final String ENABLE = "1";

    private Enable() {
    }
}
