/*
 * Coerces values of unknown type into long, int, BigDecimal, boolean or String without throwing.
 * Numbers are converted directly, and anything else goes through its trimmed text, which parse
 * turns into a BigDecimal or null. The String variants delegate to the Object ones, so both follow
 * the same rules.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * Lenient conversions of loosely typed values (map entries, form values, service results):
 * null, an empty text or a text that is no number gives 0, false or "".
 */
public class CommonUtil {

    /** A number, numeric text or record (its id) as a long; 0 otherwise. */
    public static long formatObejctToLong(Object value) {
        // A record is replaced by its id first, so a reference field's value and a bare id give
        // the same long.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal number = parse(value);
        // longValue drops the fraction toward zero: "12.9" gives 12, and "-3.7" gives -3.
        return number == null ? 0L : number.longValue();
    }

    /** A numeric text as a long; 0 for null, empty or non-numeric text. */
    public static long formatStringToLong(String value) {
        return formatObejctToLong(value);
    }

    /** A number or numeric text as an int (fraction dropped); 0 otherwise. */
    public static int formatObjectToInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        BigDecimal number = parse(value);
        return number == null ? 0 : number.intValue();
    }

    /** A numeric text as an int; 0 for null, empty or non-numeric text. */
    public static int formatStringToInt(String value) {
        return formatObjectToInt(value);
    }

    /** A number or numeric text as a BigDecimal; ZERO otherwise. */
    public static BigDecimal formatObjectToDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a Double's short decimal form, so 0.1 becomes 0.1 and
            // not its full binary expansion.
            return new BigDecimal(value.toString());
        }
        BigDecimal number = parse(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    /** True for Boolean.TRUE, the texts "true" (any case) and "1", and non-zero numbers. */
    public static boolean formatObjectToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number counts as true, so 2 and 0.5 both do.
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        // Any other text, such as "yes" or "Y", gives false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The value's text; "" for null. */
    public static String formatStringToEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The date in the given pattern (e.g. "yyyy-MM-dd HH:mm:ss"); "" for null. */
    public static String format(Date date, String pattern) {
        return date == null ? "" : DateUtil.getDateFormat(date, pattern);
    }

    private static BigDecimal parse(Object value) {
        if (value == null) {
            return null;
        }
        // Trimming lets " 12 " parse, since the BigDecimal constructor rejects surrounding spaces.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // The BigDecimal constructor also accepts exponent forms, so "1e3" gives 1000.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
