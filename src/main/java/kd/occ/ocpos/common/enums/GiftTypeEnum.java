/*
 * getValue returns the stored text, a digit string such as "3", so it is compared as text rather
 * than as a number.
 */
package kd.occ.ocpos.common.enums;

/**
 * Gift type of a gift goods row (field gifttype of goodsentryentity).
 */
public enum GiftTypeEnum {
    /** 手工赠品：linked to its gift row through promoteseq */
    MANUALNEW("2"),
    /** 促销赠品（明细促销） */
    PROMOTENEW("3");

    private final String value;

    GiftTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
