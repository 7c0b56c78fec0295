// Replacement for the suite's ocbase OptionDirectEnum: direction of a ticket action flow.
package kd.occ.ocbase.common.enums;

/**
 * Whether a ticket action is done ("1") or reversed ("-1").
 */
public enum OptionDirectEnum {

    /** 正向 */
    OPTIONDIRECT_RIGHT("1"),

    /** 反向 */
    OPTIONDIRECT_NEG("-1");

    private final String value;

    OptionDirectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
