/*
 * Only the open status has a constant, and getValue returns its stored letter "A".
 */
package kd.occ.ocpos.common.enums;

/**
 * Close status of a retail bill (field closestatus; "B" means closed).
 */
public enum CloseStatusEnum {
    /** 未关闭 */
    UNCLOSE("A");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
