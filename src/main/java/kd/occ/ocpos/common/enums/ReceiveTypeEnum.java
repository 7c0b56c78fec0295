/*
 * getValue returns the id as text ("2001"), not as a number, so it compares against string ids.
 */
package kd.occ.ocpos.common.enums;

/**
 * Receive types (ocdbd_receivetype records). The value is the record id; the receive type
 * records in the data store carry these ids.
 */
public enum ReceiveTypeEnum {
    /** 普通收款 */
    GENERALCOLLECTION("2001");

    private final String value;

    ReceiveTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
