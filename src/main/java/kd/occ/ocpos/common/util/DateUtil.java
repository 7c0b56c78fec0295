/*
 * Exposes the suite's date arithmetic under local names. It also adds a parser that accepts either
 * a date-time or a date-only text and gives null for anything else.
 */
package kd.occ.ocpos.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date arithmetic (the suite's date helper's) and parsing.
 */
public class DateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /** The date moved by the given number of days (negative goes back). */
    public static Date addDay(Date date, int days) {
        return kd.occ.ocbase.common.util.DateUtil.dayAdd(date, days);
    }

    /** The date moved by the given number of months (negative goes back). */
    public static Date addMonth(Date date, int months) {
        return kd.occ.ocbase.common.util.DateUtil.monthAdd(date, months);
    }

    /** The date moved by the given number of years (negative goes back). */
    public static Date addYear(Date date, int years) {
        return kd.occ.ocbase.common.util.DateUtil.yearAdd(date, years);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" text (or a "yyyy-MM-dd" one, giving the start of that day) as a date;
     * null for an empty text or one in neither form.
     */
    public static Date stringToDateformat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        // The pattern is chosen by length alone. A text of exactly ten characters uses the date
        // pattern and anything longer uses the date-time pattern, so a date followed only by hours
        // and minutes fails and gives null.
        String pattern = value.length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN;
        try {
            // A new SimpleDateFormat is made per call because its instances are not thread-safe.
            // Parsing uses the JVM's default time zone.
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
