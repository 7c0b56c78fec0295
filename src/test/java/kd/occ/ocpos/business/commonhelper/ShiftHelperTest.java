/*
 * Checks how ShiftHelper.setShiftInfo turns a ShiftQueryVO into one saved ocpos_shift record with
 * a bill number, header values and entry rows that merge the VO's parallel payment lists. The
 * shift helper builds the VO. savedShift reads back the single stored record, and the lines helper
 * flattens its entries to text for comparison.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

class ShiftHelperTest extends StoreTest {

    /** A shift of store 500 and cashier 10 with the payment lines (paytype, currency, rate, amount, local amount, ...). */
    private static ShiftQueryVO shift(Object... lines) {
        ShiftQueryVO vo = new ShiftQueryVO();
        vo.setBillstatus("C");
        vo.setOrg(ORG_ID);
        vo.setShiftStore(500L);
        vo.setShiftCashier(USER_ID);
        vo.setStartBillno("S001");
        vo.setEndBillno("S009");
        vo.setSumAmount(new BigDecimal("160"));
        vo.setCollectAmount(new BigDecimal("180"));
        vo.setRefundAmount(new BigDecimal("-20"));
        // Defaults the trade count to the number of five-value groups. One test overrides it to 1
        // to model two payments on one bill.
        vo.setTradeCount(lines.length / 5);
        vo.setPaytype(new ArrayList<>());
        vo.setCurrency(new ArrayList<>());
        vo.setExchangerate(new ArrayList<>());
        vo.setPayamount(new ArrayList<>());
        vo.setPaycuramount(new ArrayList<>());
        // Each group of five values fills the same index of all five lists, so the lists stay
        // equally long. The varargs count must be a multiple of five.
        for (int i = 0; i < lines.length; i += 5) {
            vo.getPaytype().add((Long) lines[i]);
            vo.getCurrency().add((Long) lines[i + 1]);
            vo.getExchangerate().add(new BigDecimal((String) lines[i + 2]));
            vo.getPayamount().add(new BigDecimal((String) lines[i + 3]));
            vo.getPaycuramount().add(new BigDecimal((String) lines[i + 4]));
        }
        return vo;
    }

    private static DynamicObject savedShift() {
        List<DynamicObject> shifts = DataStore.rows("ocpos_shift");
        // Fails the test if setShiftInfo saved no shift or more than one, then rereads the only
        // one by its primary key.
        assertEquals(1, shifts.size());
        return DataStore.find("ocpos_shift", shifts.get(0).getPkValue());
    }

    /** paytype, currency, rate, amount and local amount of each line, as text. */
    private static List<List<String>> lines(DynamicObject shift) {
        List<List<String>> lines = new ArrayList<>();
        for (DynamicObject row : shift.getDynamicObjectCollection("shiftentry")) {
            lines.add(Arrays.asList(row.getString("paytype"), row.getString("currency"), row.getString("exchangerate"),
                    row.getString("payamount"), row.getString("paycuramount")));
        }
        return lines;
    }

    @Test
    void shiftIsSavedWithANumberAndItsPaymentLinesMerged() {
        // The first two lines share paytype 1, currency 7 and a rate equal in value (6.5 and
        // 6.50), so they merge. Amounts become 10+20=30 and local amounts 65+130=195, and the
        // saved rate reads 6.5.
        ShiftHelper.setShiftInfo(shift(1L, 7L, "6.5", "10", "65", 1L, 7L, "6.50", "20", "130", 2L, 7L, "1", "5", "5"));

        DynamicObject shift = savedShift();
        assertEquals("OCPOS_SHIFT-000001", shift.getString("billno"));
        assertEquals(500L, shift.getLong("shiftstore"));
        assertEquals(USER_ID, shift.getLong("shiftcashier"));
        assertEquals("S009", shift.getString("endbillno"));
        assertEquals(new BigDecimal("160"), shift.getBigDecimal("sumamount"));
        assertEquals(Arrays.asList(Arrays.asList("1", "7", "6.5", "30", "195"), Arrays.asList("2", "7", "1", "5", "5")),
                lines(shift));
    }

    @Test
    void linesMergeOnlyWithTheSamePayTypeCurrencyAndRateAndPayTypeZeroIsDropped() {
        // A different currency (8) or a different rate (2) keeps its own row. The paytype 0 line
        // of 99 is left out, giving three rows in input order.
        ShiftHelper.setShiftInfo(shift(1L, 7L, "1", "10", "10", 1L, 8L, "1", "20", "20", 1L, 7L, "2", "5", "10",
                0L, 7L, "1", "99", "99"));

        assertEquals(Arrays.asList(Arrays.asList("1", "7", "1", "10", "10"), Arrays.asList("1", "8", "1", "20", "20"),
                Arrays.asList("1", "7", "2", "5", "10")), lines(savedShift()));
    }

    @Test
    void everyPaymentLineIsSavedWhenABillIsPaidInTwoWays() {
        ShiftQueryVO shift = shift(1L, 7L, "1", "60", "60", 3L, 7L, "1", "40", "40");
        // One trade paid two ways: the lines differ by paytype, so both are saved as separate
        // rows.
        shift.setTradeCount(1);

        ShiftHelper.setShiftInfo(shift);

        assertEquals(Arrays.asList(Arrays.asList("1", "7", "1", "60", "60"), Arrays.asList("3", "7", "1", "40", "40")),
                lines(savedShift()));
    }

    @Test
    void noShiftIsSavedWithoutInfo() {
        // A null VO saves nothing and does not throw.
        ShiftHelper.setShiftInfo(null);

        assertTrue(DataStore.rows("ocpos_shift").isEmpty());
    }
}
