// Replacement for the suite's ocbase DateUtil: date arithmetic and date/text conversion.
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Dates as texts are "yyyy-MM-dd" (getDateFormat) or "yyyy-MM-dd HH:mm:ss" (getDateTimeFormat).
 * Adding keeps the time of day.
 */
public class DateUtil {

    private static final String DATE = "yyyy-MM-dd";

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static Date dayAdd(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date monthAdd(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date yearAdd(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The day after. */
    public static Date getNextDate(Date date) {
        return dayAdd(date, 1);
    }

    /**
     * The day before (shelf-life rule "1" moves a later result one day back, as its day rule
     * does with dayAdd(date, n - 1)).
     */
    public static Date getDayLast(Date date) {
        return dayAdd(date, -1);
    }

    /** The same time one day earlier. */
    public static Date getBeforeDay(Date date) {
        return dayAdd(date, -1);
    }

    /** The last day of the date's month. */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /** The date at 00:00:00. */
    public static Date formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** "yyyy-MM-dd". */
    public static String getDateFormat(Date date) {
        return getDateFormat(date, DATE);
    }

    public static String getDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String getDateTimeFormat(Date date) {
        return getDateFormat(date, DATE_TIME);
    }

    /** The day a text starting with "yyyy-MM-dd" names (at 00:00:00); null when it names none. */
    public static Date getDateFormat(String text) {
        try {
            return new SimpleDateFormat(DATE).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whether a pay date ("yyyy-MM-dd") is another day than today, i.e. the payment is from an earlier day. */
    public static boolean comparePayDate(String payDate) {
        return !getDateFormat(TimeServiceHelper.now()).equals(payDate);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
