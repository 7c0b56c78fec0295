// Replacement for the suite's ocbase EnableStatusEnum: enable status codes ("1" enabled).
package kd.occ.ocbase.common.enums;

/**
 * Enable status of base data, as stored in "enable" (and in flags such as "isapply").
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The stored code, so the constant itself can stand as a filter value. */
    @Override
    public String toString() {
        return value;
    }
}
