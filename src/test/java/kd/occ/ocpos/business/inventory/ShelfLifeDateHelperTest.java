/*
 * Tests the expiry-date arithmetic and the overdue date. The expiry is a produce date moved by a
 * shelf life in a given unit, then adjusted by a rule code. The overdue date is a lead time
 * counted back from an expiry date. expiry() formats the result as yyyy-MM-dd and passes null
 * through, so a rule code with no meaning shows up as null.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocpos.business.StoreTest;

class ShelfLifeDateHelperTest extends StoreTest {

    private static Date day(String date) {
        return DynamicObject.toDate(date);
    }

    private static String expiry(String unit, int shelfLife, String produced, String rule) {
        Date date = ShelfLifeDateHelper.shelfLifeDateCal(unit, shelfLife, day(produced), rule);
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void theExpiryDateIsTheProduceDatePlusTheShelfLifeByTheRule() {
        // rule 0 the date reached, 1 the day before it, 2 the end of its month
        assertEquals("2024-02-09", expiry("day", 30, "2024-01-10", "0"));
        // 30 days on from 2024-01-10 reaches 2024-02-09; rule 1 takes the day before, 2024-02-08,
        // and rule 2 takes the last day of February 2024, the 29th.
        assertEquals("2024-02-08", expiry("day", 30, "2024-01-10", "1"));
        assertEquals("2024-02-29", expiry("day", 30, "2024-01-10", "2"));
        assertEquals("2024-04-10", expiry("month", 3, "2024-01-10", "0"));
        assertEquals("2024-04-09", expiry("month", 3, "2024-01-10", "1"));
        assertEquals("2025-01-31", expiry("year", 1, "2024-01-10", "2"));
    }

    @Test
    void aShelfLifeCountedBackMovesTheOtherWayAndOtherUnitsCountDays() {
        // Thirty days back from 2024-01-10 reaches 2023-12-11, and rule 1 then lands one day later
        // at 2023-12-12. Three months back is 2023-10-10, and rule 1 likewise gives 2023-10-11.
        assertEquals("2023-12-12", expiry("day", -30, "2024-01-10", "1"));
        assertEquals("2023-10-11", expiry("month", -3, "2024-01-10", "1"));
        // A week unit with 5 gives 2024-01-15 under rule 1.
        assertEquals("2024-01-15", expiry("week", 5, "2024-01-10", "1"));
        // Rule code 9 yields no date.
        assertNull(expiry("day", 5, "2024-01-10", "9"));
    }

    @Test
    void theOverdueDateIsTheLeadTimeBeforeExpiry() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // 2024-12-01 less 3 months is 2024-09-01; less 1 year is 2023-12-01; less 10 days is
        // 2024-11-21.
        assertEquals("2024-09-01", format.format(ShelfLifeDateHelper.getDateOfOverdue("month", 3, day("2024-12-01"))));
        assertEquals("2023-12-01", format.format(ShelfLifeDateHelper.getDateOfOverdue("year", 1, day("2024-12-01"))));
        assertEquals("2024-11-21", format.format(ShelfLifeDateHelper.getDateOfOverdue("day", 10, day("2024-12-01"))));
    }
}
