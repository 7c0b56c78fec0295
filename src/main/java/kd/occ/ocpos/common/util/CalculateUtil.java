/*
 * Rounds and divides BigDecimal amounts to a fixed number of decimals with HALF_UP.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount arithmetic at a currency's precision, rounding half up.
 */
public class CalculateUtil {

    /** The value rounded half up to the given number of decimals. */
    public static BigDecimal setPrecision(BigDecimal value, int precision) {
        // Halves go away from zero: 2.345 gives 2.35, and -2.345 gives -2.35.
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    /** dividend / divisor, rounded half up to the given number of decimals. */
    public static BigDecimal divideSetScale(BigDecimal dividend, BigDecimal divisor, int scale) {
        // 10 / 3 at scale 2 gives 3.33. A zero divisor throws ArithmeticException.
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
