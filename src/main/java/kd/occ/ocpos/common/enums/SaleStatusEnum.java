/*
 * getValue returns the stored letter, "A" for open bills and "S" for finished ones; no other
 * states have constants.
 */
package kd.occ.ocpos.common.enums;

/**
 * Sale status of a retail bill (field salestatus).
 */
public enum SaleStatusEnum {
    /** 未结算 */
    STATUS_A("A"),
    /** 已完结 */
    STATUS_S("S");

    private final String value;

    SaleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
