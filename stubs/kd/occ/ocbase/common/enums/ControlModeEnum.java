// Replacement for the suite's ocbase ControlModeEnum: how a record is assigned to stores ("0" all stores).
package kd.occ.ocbase.common.enums;

/**
 * Store assignment of a record such as a slideshow or item recommendation. "0" means all stores,
 * the same code the control method of ticket types and gift sets uses for "all stores".
 */
public enum ControlModeEnum {

    /** 全部门店 */
    ALLSTORE("0");

    private final String value;

    ControlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
