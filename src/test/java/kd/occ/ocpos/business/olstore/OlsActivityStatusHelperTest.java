/*
 * Checks OlsActivityStatusHelper.updateActivityStatus, which rewrites the activitystatus of
 * enabled activities from their start and end times and leaves disabled ones as they are. Records
 * 1704 to 1706 are saved next to the catalog activities, and 1701 and 1703 are given statuses that
 * disagree with their periods, so the single update call has something to change in each case.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlsActivityStatusHelperTest extends StoreTest {

    private static String status(long id) {
        return DataStore.find("ocpos_olsactivitycfg", id).getString("activitystatus");
    }

    @Test
    void enabledActivitiesGetTheStatusOfTheirPeriod() {
        load("olstore/catalog/catalog.json");
        // 1704's period is long over, so it moves to 2. 1705 has the same period but is disabled
        // and keeps 1. 1706 has no endtime and also keeps 1.
        save("ocpos_olsactivitycfg", "id", 1704L, "enable", "1", "activitystatus", "1",
                "starttime", "2000-01-01", "endtime", "2001-01-01");
        save("ocpos_olsactivitycfg", "id", 1705L, "enable", "0", "activitystatus", "1",
                "starttime", "2000-01-01", "endtime", "2001-01-01");
        save("ocpos_olsactivitycfg", "id", 1706L, "enable", "1", "activitystatus", "1", "starttime", "2000-01-01");
        // The update sets these two back to 1 and 0, the statuses their catalog periods give.
        DataStore.raw("ocpos_olsactivitycfg", 1701L).set("activitystatus", "0");
        DataStore.raw("ocpos_olsactivitycfg", 1703L).set("activitystatus", "2");

        OlsActivityStatusHelper.updateActivityStatus();

        assertEquals("1", status(1701L));
        assertEquals("0", status(1703L));
        assertEquals("2", status(1704L));
        assertEquals("1", status(1705L));
        assertEquals("1", status(1706L));
    }
}
