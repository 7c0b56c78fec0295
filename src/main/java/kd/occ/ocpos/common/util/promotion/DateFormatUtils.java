/*
 * Turns dates and seconds of the day into the texts the promotion rules show, and reads date texts
 * back. Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package kd.occ.ocpos.common.util.promotion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.occ.ocbase.common.util.DateUtil;

/**
 * Date texts of the promotion rules.
 */
public class DateFormatUtils {

    /** The date in the pattern; "" for null. */
    public static String formatDate(Date date, String pattern) {
        return date == null ? "" : DateUtil.getDateFormat(date, pattern);
    }

    /**
     * The text read in the pattern (a longer text is read up to where the pattern ends, so
     * "yyyy-MM-dd" takes the day of a date-time text); null for an empty or unreadable text.
     */
    public static Date formatStringToDate(String pattern, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // The text is trimmed first, so leading spaces do not stop the parse. SimpleDateFormat
            // is lenient by default, so an out-of-range field such as month 13 rolls over into the
            // next year instead of failing.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A time of day kept as seconds after midnight (a time field) as "HH:mm:ss"; "" for a negative
     * value.
     */
    public static String getGapTime(long seconds) {
        if (seconds < 0) {
            return "";
        }
        // Values of a day or more wrap: 3725 gives 01:02:05, and 90000 (one day plus 3600) gives
        // 01:00:00.
        long daySeconds = seconds % (24 * 3600);
        return String.format("%02d:%02d:%02d", daySeconds / 3600, daySeconds % 3600 / 60, daySeconds % 60);
    }

    /** The Chinese name of the date's weekday, e.g. "星期一". */
    public static String getWeekOfDate(Date date) {
        // There is no null check here, unlike in formatDate.
        return new SimpleDateFormat("EEEE", Locale.CHINA).format(date);
    }
}
