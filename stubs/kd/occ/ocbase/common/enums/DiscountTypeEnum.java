// Replacement for the suite's ocbase DiscountTypeEnum: discount type codes of a bill row.
package kd.occ.ocbase.common.enums;

/**
 * How the discount field of a row is meant: no discount, a rate in percent, or an amount off
 * each unit.
 */
public enum DiscountTypeEnum {

    /** 无折扣 */
    NULL("NULL"),

    /** 折扣率(%) */
    DISRATE("A"),

    /** 单位折扣额 */
    UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type with this code, or null. */
    public static DiscountTypeEnum get(String value) {
        for (DiscountTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
