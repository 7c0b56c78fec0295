/*
 * Tests that pushing sale orders to retail and order bills splits the payment rows between
 * settlement and local currency, and refuses store bills. Before each test the orders fixture is
 * loaded. push converts and saves one order without checking the result, so the refusal test can
 * inspect it. pushed asserts success and reads the first target bill back from the store.
 * assertAmount compares by value, so scale differences between expected and stored amounts do not
 * fail a test.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Sale orders pushed to retail and order bills. Order 300 (merge flag 1): cash 10 and card 20 (card is
 * invoiced) at rate 1.005, local currency of 1 decimal, settlement currency of 2. Order 302 (merge flag 2):
 * ignored decimals 10, cash 60 and card 30 against a real total of 90. Order 303 (merge flag 2, rate 2):
 * ignored decimals 0.5, cash 60 and card 40 against a real total of 100.
 */
class SaleOrderConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static ConvertOperationResult push(long orderId, String target) {
        // pushAndSave converts and saves in one call, so a successful push has already written the
        // target bill when the result comes back.
        return ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder", target,
                Collections.singletonList(new ListSelectedRow(orderId))));
    }

    private static DynamicObject pushed(long orderId, String target) {
        ConvertOperationResult result = push(orderId, target);
        assertTrue(result.isSuccess(), result.getMessage());
        // Only the first target id is read, since each test pushes one order and expects one bill.
        return DataStore.find(target, result.getTargetBillIds().iterator().next());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "10" matches 10.00, which BigDecimal.equals would reject.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void mergedRetailBillTakesLocalPaymentsWithTheLastRowTakingTheRest() {
        DynamicObject bill = pushed(300L, "ocococ_retailbill");
        DynamicObjectCollection payments = bill.getDynamicObjectCollection("ffinentity");
        // 10.05 at the local currency's one decimal; the last row takes the rest of the real total 30
        assertAmount("10.1", payments.get(0).getBigDecimal("locsettleamount"));
        // 30 − 10.1 = 19.9 rather than 20 × 1.005 = 20.1 rounded, so the rounding difference falls
        // on the last row.
        assertAmount("19.9", payments.get(1).getBigDecimal("locsettleamount"));
        // Only the cash row of 10 counts as not invoiced, because the card row of 20 is invoiced.
        assertAmount("10", bill.getBigDecimal("noinvoiceamount"));
    }

    @Test
    void mixedOrderBillSharesTheRealTotalWithoutIgnoredDecimals() {
        DynamicObjectCollection payments = pushed(302L, "ocococ_orderbill").getDynamicObjectCollection("ffinentity");
        assertEquals(2, payments.size());
        // The first payment row keeps the id of the source order entry it came from.
        assertEquals(362L, payments.get(0).getLong("srcbillentryid"));
        // The two rows sum to 54 + 36 = 90, the real total, so the ignored decimals of 10 land on
        // no row.
        assertAmount("54", payments.get(0).getBigDecimal("settleamount"));
        assertAmount("36", payments.get(1).getBigDecimal("settleamount"));
        // For this row the local amount equals the settlement amount of 36.
        assertAmount("36", payments.get(1).getBigDecimal("locsettleamount"));
    }

    @Test
    void mixedRetailBillKeepsEachRowInItsOwnCurrencyAtRateTwo() {
        DynamicObjectCollection payments = pushed(303L, "ocococ_retailbill").getDynamicObjectCollection("ffinentity");
        // ignored decimals 0.5 are 1 local; the last row takes the rest of the local total 200
        assertAmount("1", payments.get(0).getBigDecimal("locsettleamount"));
        // Row 0 holds the ignored decimals, so cash and card follow as rows 1 and 2, each kept in
        // the order currency.
        assertAmount("60", payments.get(1).getBigDecimal("settleamount"));
        assertAmount("40", payments.get(2).getBigDecimal("settleamount"));
        // 80 is the card's 40 at rate 2.
        assertAmount("80", payments.get(2).getBigDecimal("locsettleamount"));
    }

    @Test
    void storeBillIsNotPushed() {
        DynamicObject order = DataStore.find("ocpos_saleorder", 300L);
        // Setting the base bill type to 1004 and saving it is the case the test treats as a store
        // bill.
        order.set("basebilltype", 1004L);
        DataStore.save(order);
        ConvertOperationResult result = push(300L, "ocococ_retailbill");
        assertFalse(result.isSuccess());
        // The refusal message is compared in full.
        assertEquals("门店导购单不用下推", result.getMessage());
        // A refused push writes no retail bill.
        assertTrue(DataStore.rows("ocococ_retailbill").isEmpty());
    }
}
