/*
 * Checks ShiftQueryProcessor.queryShiftInfo, which builds a cashier's shift summary at a store
 * from sale, final-payment and return bills. The clock is pinned before each test and cleared
 * after, so bizdate can be checked exactly. The shift covers bills that end after the cashier's
 * latest shift at that store, and its start and end are the earliest start and latest end across
 * all three bill kinds. The payment lists are parallel, with one entry per payment row giving pay
 * type, currency, rate, amount and amount times rate.
 */
package kd.occ.ocpos.business.shift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

/**
 * Cashier 10 at store 500 (currency 7) on 2024-03-01: sales S001 09:00-09:05 (100: 60 by pay type 1, 40 by 3) and
 * S002 10:00-10:10 (50, pay type 2 at rate 6.5), final payment F001 09:30-09:40 (30) and return
 * R001 10:20-10:25 (-20). S003 is another cashier's, S004 is at store 501 (no currency).
 */
class ShiftQueryProcessorTest extends StoreTest {

    /**
     * The pinned current time, which the shift's bizdate must equal.
     */
    private static final Date NOW = time("18:00:00");

    @BeforeEach
    void loadBills() {
        load("shift/bills.json");
        TimeServiceHelper.setNow(NOW);
    }

    @AfterEach
    void realClock() {
        // Clears the pinned time so it cannot leak into other tests.
        TimeServiceHelper.setNow(null);
    }

    private static Date time(String hhmmss) {
        return DynamicObject.toDate("2024-03-01 " + hhmmss);
    }

    private static ShiftQueryVO query(long storeId, long cashier) {
        return ShiftQueryProcessor.queryShiftInfo(DataStore.find("ocdbd_channel", storeId), cashier);
    }

    private static List<String> plain(List<BigDecimal> amounts) {
        List<String> texts = new ArrayList<>();
        for (BigDecimal amount : amounts) {
            texts.add(amount.stripTrailingZeros().toPlainString());
        }
        return texts;
    }

    private static void bill(String entity, String billno, String start, String end) {
        // Cashier 12 has no fixture bills at store 500, so these bills alone decide the shift.
        // Each bill gets a receivable of 1 and one payment row with settlement 1.
        DynamicObject bill = save(entity, "billno", billno, "cashier", 12L, "salebranchid", 500L,
                "salestarttime", time(start), "saleendtime", time(end), "receivableamount", BigDecimal.ONE);
        bill.getDynamicObjectCollection("finentity").addNew().set("setllementid", 1L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void firstShiftTakesAllTheCashiersBillsAtTheStore() {
        ShiftQueryVO shift = query(500L, 10L);

        assertEquals("C", shift.getBillstatus());
        assertEquals(ORG_ID, shift.getOrg());
        assertEquals(500L, shift.getShiftStore());
        assertEquals(10L, shift.getShiftCashier());
        assertEquals(NOW, shift.getBizdate());
        assertEquals(time("09:00:00"), shift.getStartdate());
        assertEquals("S001", shift.getStartBillno());
        assertEquals(time("10:25:00"), shift.getEnddate());
        assertEquals("R001", shift.getEndBillno());
        // S001, S002, F001 and R001 make four trades; S003 and S004 are left out by cashier and
        // store.
        assertEquals(4, shift.getTradeCount());
        // Collected 100 + 50 + 30 = 180, refunded -20, sum 160.
        assertEquals(0, new BigDecimal("180").compareTo(shift.getCollectAmount()));
        assertEquals(0, new BigDecimal("-20").compareTo(shift.getRefundAmount()));
        assertEquals(0, new BigDecimal("160").compareTo(shift.getSumAmount()));
        // Grouped by bill kind, not by time: first the sales (S001's two rows, then S002), then
        // F001, then R001, although F001 precedes S002.
        assertEquals(Arrays.asList(1L, 3L, 2L, 1L, 1L), shift.getPaytype());
        assertEquals(Arrays.asList(7L, 7L, 7L, 7L, 7L), shift.getCurrency());
        assertEquals(Arrays.asList("1", "1", "6.5", "1", "1"), plain(shift.getExchangerate()));
        assertEquals(Arrays.asList("60", "40", "50", "30", "-20"), plain(shift.getPayamount()));
        // paycuramount is amount times rate, so S002 gives 50 × 6.5 = 325.
        assertEquals(Arrays.asList("60", "40", "325", "30", "-20"), plain(shift.getPaycuramount()));
    }

    @Test
    void laterShiftStartsWithTheFirstBillEndingAfterTheLastShift() {
        // Only shifts of cashier 10 at store 500 count, and the latest of those ends at 09:40.
        save("ocpos_shift", "shiftcashier", 10L, "shiftstore", 500L, "enddate", time("09:05:00"));
        save("ocpos_shift", "shiftcashier", 10L, "shiftstore", 500L, "enddate", time("09:40:00"));
        save("ocpos_shift", "shiftcashier", 11L, "shiftstore", 500L, "enddate", time("10:30:00"));
        save("ocpos_shift", "shiftcashier", 10L, "shiftstore", 501L, "enddate", time("10:30:00"));

        ShiftQueryVO shift = query(500L, 10L);

        // S001 and F001 end no later than 09:40, so the shift holds only S002 and R001.
        assertEquals("S002", shift.getStartBillno());
        assertEquals("R001", shift.getEndBillno());
        assertEquals(Arrays.asList(2L, 1L), shift.getPaytype());
    }

    @Test
    void startAndEndComeFromWhicheverKindOfBillHoldsThem() {
        bill("ocpos_saleorder", "S1", "09:00:00", "09:10:00");
        bill("ocpos_saleorder_final", "F1", "08:00:00", "12:00:00");
        bill("ocpos_saleorder_return", "R1", "09:20:00", "09:30:00");
        ShiftQueryVO shift = query(500L, 12L);
        // F1 starts earliest (08:00) and ends latest (12:00), so it is both the start and the end
        // bill.
        assertEquals("F1", shift.getStartBillno());
        assertEquals("F1", shift.getEndBillno());

        bill("ocpos_saleorder_return", "R2", "07:00:00", "07:10:00");
        bill("ocpos_saleorder", "S2", "08:00:00", "13:00:00");
        shift = query(500L, 12L);
        // R2 starts at 07:00 and S2 ends at 13:00, so start and end come from different kinds and
        // all five bills count.
        assertEquals("R2", shift.getStartBillno());
        assertEquals("S2", shift.getEndBillno());
        assertEquals(5, shift.getTradeCount());

        // ties to the second: F2 starts with R2 and ends with S2
        bill("ocpos_saleorder_final", "F2", "07:00:00", "13:00:00");
        shift = query(500L, 12L);
        assertEquals(time("07:00:00"), shift.getStartdate());
        assertEquals(time("13:00:00"), shift.getEnddate());
        // A shift ending at 06:00 precedes every bill, so the start stays at 07:00.
        save("ocpos_shift", "shiftcashier", 12L, "shiftstore", 500L, "enddate", time("06:00:00"));
        assertEquals(time("07:00:00"), query(500L, 12L).getStartdate());
    }

    @Test
    void cashierWithoutBillsHasAnEmptyShift() {
        ShiftQueryVO shift = query(500L, 12L);

        assertNull(shift.getStartdate());
        assertNull(shift.getStartBillno());
        assertNull(shift.getEnddate());
        assertNull(shift.getEndBillno());
        assertEquals(0, shift.getTradeCount());
        // assertEquals also checks scale, so the sum must be exactly BigDecimal.ZERO.
        assertEquals(BigDecimal.ZERO, shift.getSumAmount());
        assertTrue(shift.getPaytype().isEmpty());
    }

    @Test
    void storeWithoutCurrencyGivesNoCurrencies() {
        ShiftQueryVO shift = query(501L, 10L);

        // Store 501 has no currency, so the currency list stays empty while its pay type is still
        // listed.
        assertEquals(Arrays.asList(1L), shift.getPaytype());
        assertTrue(shift.getCurrency().isEmpty());
    }
}
