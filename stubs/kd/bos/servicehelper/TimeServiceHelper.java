// Stand-in for the host platform's time service: the server's clock is this JVM's clock.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The server's clock in milliseconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String getDateTimeFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String getDateFormatString() {
        return "yyyy-MM-dd";
    }
}
