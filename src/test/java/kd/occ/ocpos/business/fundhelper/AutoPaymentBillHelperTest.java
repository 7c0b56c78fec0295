/*
 * Tests fund balance handling for store 500: the no-business amount with currency conversion,
 * carrying payment and receipt balances forward from a start day, and applying adjustment bills.
 * day builds March dates. row reloads a bill entry from the store, so assertions see saved values.
 * adjustments builds the entry rows of an unsaved adjustment bill from flat groups of five values.
 * The shared view collects the tips that handlerAdjustmentBill shows. Adjustment tests expect an
 * audit to rewrite both the payment bill and the receipt, other operations to change nothing, and
 * one failing line to stop every line.
 */
package kd.occ.ocpos.business.fundhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Store 500, pay types 1 cash (to be paid in), 2 WeChat and 3 card (not). Payment bills 71, 72, 73
 * of March 1st to 3rd, receipts 81 (March 1st, rows of stores 500 and 501) and 82 (March 2nd), and
 * audited adjustments moving 15 from card to cash on March 2nd and 25 from card to WeChat on March
 * 1st. USD (8) to CNY (7) is 0.5.
 */
class AutoPaymentBillHelperTest extends StoreTest {

    /**
     * JUnit 5 creates a new instance for each test, so this view starts with no tip notifications
     * in every test.
     */
    private final FormView view = new FormView(new DataModel("ocpos_adjustment"));

    @BeforeEach
    void loadFunds() {
        load("fundhelper/funds.json");
    }

    private static Date day(int day) {
        // Only days 1 to 9 work, since a single zero is padded in front; day(10) would give
        // "2024-03-010".
        return DynamicObject.toDate("2024-03-0" + day);
    }

    /** Row index of the bill's entry, read back from the store. */
    private static DynamicObject row(String entity, long billId, String entry, int index) {
        return DataStore.find(entity, billId).getDynamicObjectCollection(entry).get(index);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Adjustment lines: store, out pay type, in pay type, amount, day of March, ... */
    private static DynamicObjectCollection adjustments(Object... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_adjustment");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjustentry");
        // Each group of five fills one row, so the argument count must be a multiple of five or
        // the index runs past the end.
        for (int i = 0; i < lines.length; i += 5) {
            DynamicObject row = rows.addNew();
            row.set("store", lines[i]);
            row.set("outpaytype", lines[i + 1]);
            row.set("inpaytype", lines[i + 2]);
            // The amount must be passed as a String, and the day as an Integer, or the casts throw
            // ClassCastException.
            row.set("outamount", new BigDecimal((String) lines[i + 3]));
            row.set("adjustdate", day((Integer) lines[i + 4]));
        }
        // The entry collection is returned rather than the bill, since that is what
        // handlerAdjustmentBill takes.
        return rows;
    }

    // --- amounts of customers who did no business

    @Test
    void noBusinessAmountInTheStoreCurrency() {
        // WeChat (2) for store 500 on March 1st in CNY (7) gives 200, against the unconverted 300
        // of the next test.
        assertAmount("200", AutoPaymentBillHelper.queryNoBusinessAmount(500L, day(1), 2L, 7L));
    }

    @Test
    void noBusinessAmountIsNotConvertedWithoutCurrencyOrRate() {
        // Currency 0 and currency 9 give the unconverted 300, and March 5th has no amount, so the
        // result is 0.
        assertAmount("300", AutoPaymentBillHelper.queryNoBusinessAmount(500L, day(1), 2L, 0L));
        assertAmount("300", AutoPaymentBillHelper.queryNoBusinessAmount(500L, day(1), 2L, 9L));
        assertAmount("0", AutoPaymentBillHelper.queryNoBusinessAmount(500L, day(5), 2L, 7L));
    }

    // --- balances carried forward

    @Test
    void paymentBillsCarryTheirBalanceForward() {
        // Recomputing from March 1st walks bills 71, 72 and 73 in date order.
        AutoPaymentBillHelper.updatePaymentList(500L, day(1));

        DynamicObject cash = row("ocpos_payment", 72L, "paymententry", 0);
        // Bill 72's opening cash balance is bill 71's closing 50.
        assertAmount("50", cash.getBigDecimal("beforebalapayamt"));
        // 15 is the audited move of 15 from card to cash on March 2nd.
        assertAmount("15", cash.getBigDecimal("guestabjamt"));
        assertAmount("125", cash.getBigDecimal("todaybalapayamt"));
        // Bill 73 continues from bill 72's closing balance.
        assertAmount("145", row("ocpos_payment", 73L, "paymententry", 0).getBigDecimal("todaybalapayamt"));
        // The first bill's closing balance stays 50.
        assertAmount("50", row("ocpos_payment", 71L, "paymententry", 0).getBigDecimal("todaybalapayamt"));
    }

    @Test
    void payTypeMissingFromThePreviousBillKeepsItsBalance() {
        AutoPaymentBillHelper.updatePaymentList(500L, day(1));

        DynamicObject card = row("ocpos_payment", 72L, "paymententry", 1);
        // The card row opens at 7 and closes at 9 even though the previous bill has no card row.
        assertAmount("7", card.getBigDecimal("beforebalapayamt"));
        assertAmount("9", card.getBigDecimal("todaybalapayamt"));
    }

    @Test
    void receiptsOfAStoreCarryTheirBalanceForward() {
        // Only the stores in the list are recomputed.
        AutoPaymentBillHelper.updateReceiptList(Collections.singletonList(500L), day(1));

        DynamicObject first = row("ocpos_receipt", 81L, "receiptentry", 0);
        // Receipt 81's first row takes the 25 moved from card to WeChat on March 1st.
        assertAmount("25", first.getBigDecimal("adjustamount"));
        assertAmount("95", first.getBigDecimal("todaybalanceamount"));
        DynamicObject second = row("ocpos_receipt", 82L, "receiptentry", 0);
        // Receipt 82 opens with receipt 81's closing 95 and, with no adjustment on March 2nd,
        // closes at 80.
        assertAmount("95", second.getBigDecimal("beforebalanceamount"));
        assertAmount("0", second.getBigDecimal("adjustamount"));
        assertAmount("80", second.getBigDecimal("todaybalanceamount"));
        // The second row of receipt 81, which belongs to store 501, is expected to close at 60.
        assertAmount("60", row("ocpos_receipt", 81L, "receiptentry", 1).getBigDecimal("todaybalanceamount"));
    }

    // --- audited adjustment bills

    @Test
    void auditedAdjustmentRewritesThePaymentAndTheReceipt() {
        // One line moves 5 from cash (1) to WeChat (2) for store 500 on March 2nd.
        AutoPaymentBillHelper.handlerAdjustmentBill("audit", adjustments(500L, 1L, 2L, "5", 2), view);

        DynamicObject cash = row("ocpos_payment", 72L, "paymententry", 0);
        DynamicObjectCollection strings = cash.getDynamicObjectCollection("paymentstring");
        assertEquals(2, strings.size());
        // The audit adds a second payment string to the cash row, with pay type cash and −5 for
        // the money moved out.
        assertEquals(1L, strings.get(1).getDynamicObject("stringpaytype").getPkValue());
        assertAmount("-5", strings.get(1).getBigDecimal("stringamount"));
        // 10 − 5 = 5, starting from the 10 that the submit test shows is there before an audit.
        assertAmount("5", cash.getBigDecimal("guestabjamt"));
        assertAmount("85", cash.getBigDecimal("todaybalapayamt"));
        DynamicObject weChat = row("ocpos_receipt", 82L, "receiptentry", 0);
        // WeChat's adjustment on receipt 82 rises from 5 to 10.
        assertAmount("10", weChat.getBigDecimal("adjustamount"));
        assertAmount("86", weChat.getBigDecimal("todaybalanceamount"));
    }

    @Test
    void onlyTheAuditChangesBills() {
        // Submitting runs the same call but leaves the fixture values untouched.
        AutoPaymentBillHelper.handlerAdjustmentBill("submit", adjustments(500L, 1L, 2L, "5", 2), view);

        assertAmount("10", row("ocpos_payment", 72L, "paymententry", 0).getBigDecimal("guestabjamt"));
        assertAmount("5", row("ocpos_receipt", 82L, "receiptentry", 0).getBigDecimal("adjustamount"));
    }

    @Test
    void payTypeToBePaidInWithoutPaymentBillStopsTheWholeAdjustment() {
        // The second line moves 8 from card into cash on March 5th, a day with no payment bill for
        // cash.
        DynamicObjectCollection lines = adjustments(500L, 1L, 2L, "5", 2, 500L, 3L, 1L, "8", 5);

        assertThrows(KDBizException.class, () -> AutoPaymentBillHelper.handlerAdjustmentBill("audit", lines, view));

        // The tip names the failing line by its 1-based row number.
        assertEquals(Arrays.asList("调整明细第2行收款方式类型现金还没有做缴款，无法进行调整，请先处理缴款业务"),
                view.getTipNotifications());
        // The first, valid line is not applied either, so no line of the bill is applied when any
        // one fails.
        assertAmount("10", row("ocpos_payment", 72L, "paymententry", 0).getBigDecimal("guestabjamt"));
    }

    @Test
    void receiptRowsOfTheStoreAreAdjustedAndMissingReceiptsSkipped() {
        // One line moves 7 from card to WeChat for store 501 on March 1st.
        AutoPaymentBillHelper.handlerAdjustmentBill("audit", adjustments(501L, 3L, 2L, "7", 1), view);

        DynamicObject store501 = row("ocpos_receipt", 81L, "receiptentry", 1);
        // Store 501's row on receipt 81 gets 7 for both the adjustment and the closing balance.
        assertAmount("7", store501.getBigDecimal("adjustamount"));
        assertAmount("7", store501.getBigDecimal("todaybalanceamount"));
        // Store 500's row on the same receipt keeps its 10.
        assertAmount("10", row("ocpos_receipt", 81L, "receiptentry", 0).getBigDecimal("adjustamount"));
    }
}
