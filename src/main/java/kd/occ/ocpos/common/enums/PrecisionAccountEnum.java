/*
 * Maps each stored precisionaccount number to a java.math.RoundingMode; getEnumByVal is the only
 * lookup and returns the mode, not the constant.
 */
package kd.occ.ocpos.common.enums;

import java.math.RoundingMode;

/**
 * Rounding rule of a measure unit (field precisionaccount of bd_measureunits).
 */
public enum PrecisionAccountEnum {
    /** 四舍五入 */
    HALF_UP(1, RoundingMode.HALF_UP),
    /** 舍位 */
    DOWN(2, RoundingMode.DOWN),
    /** 进位 */
    UP(3, RoundingMode.UP);

    private final int value;

    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * Returns the rounding mode for a stored precisionaccount value. A value that names no rule
     * rounds half up.
     */
    public static RoundingMode getEnumByVal(int value) {
        // Scans the three constants: getEnumByVal(2) gives DOWN, so 1.29 at scale 1 becomes 1.2,
        // while 0 or 4 matches nothing and falls through to HALF_UP.
        for (PrecisionAccountEnum account : values()) {
            if (account.value == value) {
                return account.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
