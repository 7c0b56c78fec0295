// Replacement for the suite's ocbase CalendarUtil: the same time tomorrow.
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class CalendarUtil {

    /** Now plus one day. */
    public static Date getNextDayTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
