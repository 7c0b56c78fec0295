// Replacement for the suite's ocbase StatusEnum: bill status codes (A draft, C audited).
package kd.occ.ocbase.common.enums;

/**
 * Bill status as stored in "status"/"billstatus": A saved, B submitted, C audited.
 */
public enum StatusEnum {

    /** 暂存 */
    DRAFT("A"),

    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
