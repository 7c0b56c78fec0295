/*
 * Runs the abnormal-compensation task against bills loaded from compensation.json, with the clock
 * pinned to noon of a fixed day, then reads back bill statuses and counts the outbound bills it
 * pushed. Each test starts from freshly loaded data and the same fixed instant, so the task's time
 * window is judged against that instant. The clock is released after each test.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class AbnormalCompensationHelperTest extends StoreTest {

    @BeforeEach
    void loadBills() {
        load("saleorder/helper/compensation.json");
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-05-01 12:00:00"));
    }

    @AfterEach
    void freeClock() {
        // Undoes the time pinned in loadBills so it does not carry over into later tests.
        TimeServiceHelper.setNow(null);
    }

    private static String status(String entity, long id) {
        return DataStore.find(entity, id).getString("billstatus");
    }

    @Test
    void onlySettledOrdersWithPaymentsCreatedBetweenADayAndTenMinutesAgoAreAudited() {
        AbnormalCompensationHelper.doTask();

        // Only order 1 moves to status C; orders 2 to 5 each miss one of the conditions named by
        // the test and stay at B.
        assertEquals("C", status("ocpos_saleorder", 1L));
        assertEquals("B", status("ocpos_saleorder", 2L));
        assertEquals("B", status("ocpos_saleorder", 3L));
        assertEquals("B", status("ocpos_saleorder", 4L));
        assertEquals("B", status("ocpos_saleorder", 5L));
    }

    @Test
    void deliveryOrdersOfOtherTypesOrTooRecentAreLeftAndOutboundOnesAreNotPushed() {
        AbnormalCompensationHelper.doTask();

        assertEquals("A", status("ocococ_deliveryorder", 12L));
        assertEquals("A", status("ocococ_deliveryorder", 13L));
        // A single outbound bill means exactly one delivery order in the fixture was pushed.
        assertEquals(1, DataStore.rows("im_saloutbill").size());
    }

    @Test
    void aRerunDoesNotPushAnAlreadyPushedDeliveryOrderAgain() {
        AbnormalCompensationHelper.doTask();
        // The second run must see the earlier push, so the count stays at one.
        AbnormalCompensationHelper.doTask();

        assertEquals(1, DataStore.rows("im_saloutbill").size());
    }
}
