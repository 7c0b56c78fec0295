/*
 * Subtracts two amounts that may be null, reading null as zero, so subtract(null, 5) gives -5 and
 * subtract(null, null) gives 0.
 */
package kd.occ.ocpos.common.util.promotion;

import java.math.BigDecimal;

/**
 * Null-safe BigDecimal arithmetic of the promotion calculation: null counts as zero.
 */
public class BigDecimalUtil {

    /** a - b, with null read as zero. */
    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).subtract(b == null ? BigDecimal.ZERO : b);
    }
}
