/*
 * Tests how CleanServerHelper lists a user's cleaning bills, looks up the evaluation setting for a
 * bill's service type, and stores an evaluation. Each test reads the bills from the fixture. The
 * list helper builds the same query map for every list call and changes only the status and paging
 * values. The evaluation tests read the stored bill back through DataStore to check what
 * addServeEvaluate wrote, or did not write.
 */
package kd.occ.ocpos.business.cleanservehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * User 10's service-type-1 bills: 1 (A), 2 (B), 3 (D), 4 (E); 5 is of type 2, 6 of user 11. Only
 * type 2 has a submitted, enabled evaluation setting (80): three items scored 1/3/5, 2/4 and 4/5.
 */
class CleanServerHelperTest extends StoreTest {

    @BeforeEach
    void loadBills() {
        // Runs before every test, so each test reads the bills described above from this fixture.
        load("cleanservehelper/cleaning.json");
    }

    /**
     * The user and service type are fixed, so only bills 1 to 4 can come back. The paging values
     * are Object so tests can pass ints, strings or null.
     */
    private static List<Long> list(String billstatus, Object pageIndex, Object pageSize) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("user", USER_ID);
        dataMap.put("servicetype", "1");
        dataMap.put("billstatus", billstatus);
        dataMap.put("pageIndex", pageIndex);
        dataMap.put("pageSize", pageSize);
        return CleanServerHelper.queryCleanServeList(dataMap);
    }

    @Test
    void listOfTheUsersBillsOfAServiceTypeNewestFirst() {
        // Status A with 0 and 0 for paging returns all four of the user's type-1 bills, highest id
        // first.
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), list("A", 0, 0));
    }

    @Test
    void listStatusBIsOpenBillsAndCIsDoneBills() {
        // Status B returns bills 1 and 2 (statuses A and B). Status C returns only bill 3 (status
        // D). Status E returns nothing, even though bill 4 has status E.
        assertEquals(Arrays.asList(2L, 1L), list("B", 0, 0));
        assertEquals(Arrays.asList(3L), list("C", 0, 0));
        assertEquals(Collections.emptyList(), list("E", 0, 0));
    }

    @Test
    void listIsPagedWhenAPageSizeIsGiven() {
        // String paging values are accepted: page "0" of size "2" returns the two newest bills, 4
        // and 3.
        assertEquals(Arrays.asList(4L, 3L), list("A", "0", "2"));
    }

    @Test
    void listWithoutPagingIsRefused() {
        // A null for either paging value throws KDBizException instead of returning the unpaged
        // list.
        assertThrows(KDBizException.class, () -> list("A", null, 10));
        assertThrows(KDBizException.class, () -> list("A", 1, null));
    }

    @Test
    void evaluateSettingOfTheBillsServiceType() {
        // Bill 5 is of service type 2, whose submitted, enabled setting is 80.
        assertEquals(80L, CleanServerHelper.queryServeEvaluateStatus(5L));
    }

    @Test
    void noSubmittedEnabledSettingGivesZero() {
        // Bill 3 is of type 1, which has no submitted, enabled setting, so the result is 0 rather
        // than null.
        assertEquals(0L, CleanServerHelper.queryServeEvaluateStatus(3L));
    }

    @Test
    void evaluationStoresTheMeanOfThePickedScoresToTwoPlaces() {
        // The picks are 1-based positions in each item's scores: 3 picks 5 from 1/3/5, 2 picks 4
        // from 2/4, and 2 picks 5 from 4/5. The mean is 14/3 = 4.666…, stored as 4.67 and moving
        // the bill to status E.
        assertTrue(CleanServerHelper.addServeEvaluate(5L, Arrays.asList(3, 2, 2)));

        DynamicObject bill = DataStore.find("ocpos_cleaning", 5L);
        assertEquals(new BigDecimal("4.67"), bill.getBigDecimal("averagescore"));
        assertEquals("E", bill.getString("billstatus"));
        assertNotNull(bill.getDate("evaluatedate"));
    }

    @Test
    void evaluationIsRefusedForAnEvaluatedBillAWrongCountOrNoSetting() {
        // Refused cases: one pick for three items on bill 5, bill 3 whose type has no setting, and
        // bill 4, which is already at status E. The status check below shows the refused call on
        // bill 5 wrote nothing.
        assertFalse(CleanServerHelper.addServeEvaluate(5L, Arrays.asList(3)));
        assertFalse(CleanServerHelper.addServeEvaluate(3L, Arrays.asList(1, 1, 1)));
        assertFalse(CleanServerHelper.addServeEvaluate(4L, Arrays.asList(1, 1, 1)));
        assertEquals("D", DataStore.find("ocpos_cleaning", 5L).getString("billstatus"));
    }
}
