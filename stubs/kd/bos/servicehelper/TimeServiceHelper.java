// Stand-in for the host platform's time service: the server's clock is this JVM's clock, unless a test fixes it.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {

    /** The time a test fixed the server's clock at, or null for the JVM's clock. */
    private static volatile Date fixedNow;

    /** Fixes the server's clock at the given time (tests); null gives back the JVM's clock. */
    public static void setNow(Date now) {
        fixedNow = now;
    }

    public static Date now() {
        Date fixed = fixedNow;
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    public static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The server's clock in milliseconds. */
    public static long getTimeStamp() {
        return now().getTime();
    }

    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String getDateFormatString() {
        return "yyyy-MM-dd";
    }
}
