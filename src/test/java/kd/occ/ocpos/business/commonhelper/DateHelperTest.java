/*
 * Tests DateHelper's month, quarter and year ranges and month labels, all worked out from
 * TimeServiceHelper's current time. Each test pins that time with setNow, and the after-hook
 * restores the real clock. Ranges come back as two java.sql.Date values, the first and last day of
 * the period.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.sql.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class DateHelperTest extends StoreTest {

    @AfterEach
    void realClock() {
        // Passing null restores the real clock so a pinned date does not carry into later tests.
        TimeServiceHelper.setNow(null);
    }

    private static void today(String dateTime) {
        TimeServiceHelper.setNow(DynamicObject.toDate(dateTime));
    }

    private static Date[] range(String first, String last) {
        return new Date[]{Date.valueOf(first), Date.valueOf(last)};
    }

    @Test
    void monthOfYearTextNamesThisMonthAndThatOfLastYear() {
        today("2023-04-17 10:00:00");

        // The labels are the same month one year earlier, then the current month, in the default
        // language's format.
        assertArrayEquals(new String[]{"2022年4月", "2023年4月"}, DateHelper.getMonthOfYearText());
    }

    @Test
    void monthOfYearTextInOtherLanguagesIsEnglish() {
        // Under en_US the labels take the form "May 2023".
        RequestContext.get().setLang(Lang.en_US);
        today("2024-05-20 10:00:00");

        assertArrayEquals(new String[]{"May 2023", "May 2024"}, DateHelper.getMonthOfYearText());
    }

    @Test
    void currentMonthRange() {
        today("2023-04-17 10:00:00");

        assertArrayEquals(range("2023-04-01", "2023-04-30"), DateHelper.getCurrentMonthRange());
    }

    @Test
    void currentQuarterRange() {
        today("2023-05-17 10:00:00");

        // May falls in the second quarter, which runs from April 1 to June 30.
        assertArrayEquals(range("2023-04-01", "2023-06-30"), DateHelper.getCurrentQuarterRange());
    }

    @Test
    void quarterRangeFromItsFirstAndLastMonth() {
        // The first instant of the quarter and its last second both still map to the same quarter.
        today("2023-04-01 00:00:00");
        assertArrayEquals(range("2023-04-01", "2023-06-30"), DateHelper.getCurrentQuarterRange());
        today("2023-06-30 23:59:59");
        assertArrayEquals(range("2023-04-01", "2023-06-30"), DateHelper.getCurrentQuarterRange());
    }

    @Test
    void currentYearRange() {
        today("2023-05-17 10:00:00");

        assertArrayEquals(range("2023-01-01", "2023-12-31"), DateHelper.getCurrentYearRange());
    }

    @Test
    void currentMonthRangeLastYear() {
        today("2023-05-17 10:00:00");

        // This is the same month in the previous year, from its first to its last day.
        assertArrayEquals(range("2022-05-01", "2022-05-31"), DateHelper.getCurrentMonthRangeLastYear());
    }

    @Test
    void lastYearOfALeapDayIsTheFebruaryBefore() {
        today("2024-02-29 10:00:00");

        // A year before February 29, 2024 falls in February 2023, whose last day is the 28th.
        assertArrayEquals(range("2023-02-01", "2023-02-28"), DateHelper.getCurrentMonthRangeLastYear());
    }
}
