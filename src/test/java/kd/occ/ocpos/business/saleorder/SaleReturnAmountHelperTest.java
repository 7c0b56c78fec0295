/*
 * Checks SaleReturnAmountHelper, which prices return lines. getLineAmountMapBySaleQty prorates the
 * amounts of a line of sale 910 for a negative return quantity. getLineAmountMap reprices a return
 * line after one field changes. Both return a map from field name to amount. The sale is loaded
 * again before each test. Tests then change its lines in memory only, and the helper reads those
 * changes from the object passed to it.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class SaleReturnAmountHelperTest extends StoreTest {

    private DynamicObject sale;

    @BeforeEach
    void loadSale() {
        load("saleorder/amount/orders.json");
        // Each test gets a new copy, so line edits made in one test do not carry into the next.
        sale = BusinessDataServiceHelper.loadSingle(910L, "ocpos_saleorder");
    }

    private static void assertAmount(String expected, Object actual) {
        // toDecimal turns the map value into a BigDecimal. compareTo ignores scale, so "-60"
        // matches -60.00.
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toDecimal(actual)), expected + " <> " + actual);
    }

    private Map<String, BigDecimal> ret(long entryId, String qty) {
        // Returned quantities are negative, and amounts come back negative for what is given back.
        return SaleReturnAmountHelper.getLineAmountMapBySaleQty(sale, entryId, ORG_ID, 0L, new BigDecimal(qty));
    }

    private DynamicObject saleLine(int index) {
        return sale.getDynamicObjectCollection("goodsentryentity").get(index);
    }

    @Test
    void returningAllThatIsLeftGivesBackTheRemainderUnscaled() {
        Map<String, BigDecimal> result = ret(9101L, "-6");

        // 4 of 10 units went back before: 60 of the balance and 6 of the manual discount are left.
        assertAmount("-120", result.get("amount"));
        assertAmount("-60", result.get("balamount"));
        assertAmount("-6", result.get("manualdiscount"));
        assertAmount("-60", result.get("sumdiscountamount"));
        // The receivable -54 is the balance -60 less the manual discount -6.
        assertAmount("-54", result.get("linereceivableamount"));
    }

    @Test
    void bookedLineGivesBackItsUnusedDepositAndReceivedFinalAmount() {
        Map<String, BigDecimal> result = ret(9102L, "-2");

        // Deposit 50 less 10 already taken; expected final 50; received final 20: half of each goes back.
        assertAmount("-40", result.get("amount"));
        assertAmount("-20", result.get("balamount"));
        assertAmount("-20", result.get("deposit"));
        assertAmount("-25", result.get("expectfinalamount"));
        assertAmount("-10", result.get("receexpectfinalamount"));
        assertAmount("0", result.get("norecefinalamount"));
        // The receivable -30 is the deposit -20 plus the received final amount -10. The same sum
        // gives -60 in the booked return line test below.
        assertAmount("-30", result.get("linereceivableamount"));
    }

    @Test
    void anOrdinaryLineGivesBackOnlyTheFinalPaymentNotYetRefunded() {
        saleLine(0).set("finalpayment", new BigDecimal("20"));
        saleLine(0).set("refundfinalamount", new BigDecimal("-8"));
        // Of the final payment 20, 8 was already refunded, so returning all that is left gives
        // back 20 - 8 = 12.
        assertAmount("-12", ret(9101L, "-6").get("finalpayment"));
    }

    @Test
    void unknownLineGivesNullAndAGiftNoAmounts() {
        assertNull(ret(9999L, "-1"));
        assertTrue(ret(9103L, "-1").isEmpty());
    }

    @Test
    void amountsAreRoundedToTheOrderCurrencyPrecision() {
        saleLine(0).set("balamount", new BigDecimal("33.33"));
        // The one-unit share of 33.33 is cut to two places by currency 1.
        assertAmount("-3.33", ret(9101L, "-1").get("balamount"));

        DynamicObject currency = BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
        // The precision is changed only in memory. Setting that currency on the sale makes the
        // next result round to whole units.
        currency.set("amtprecision", 0);
        sale.set("currencyid", currency);
        assertAmount("-3", ret(9101L, "-1").get("balamount"));
    }

    @Test
    void refundOfTheUnpaidFinalPaymentIsCappedByTheReceivableInModeOne() {
        // Saves handling mode "1" as the store parameter of ORG_ID, which the helper reads for
        // this org.
        save("ocpos_store_sysparam", "org", ORG_ID, "retfinalamthandlemode", "1");
        saleLine(0).set("finalpayment", new BigDecimal("20"));
        saleLine(0).set("norecefinalamount", new BigDecimal("20"));

        Map<String, BigDecimal> half = ret(9101L, "-3");
        // Returning 3 of the 6 left returns half of the final payment 20 and half of the unpaid
        // 20.
        assertAmount("-10", half.get("finalpayment"));
        assertAmount("10", half.get("retrecefinalamount"));
        assertAmount("-7", half.get("linereceivableamount"));

        // A full return of the remaining 6 refunds none of the unpaid final payment.
        assertAmount("0", ret(9101L, "-6").get("retrecefinalamount"));

        saleLine(0).set("finalpayment", new BigDecimal("50"));
        saleLine(0).set("norecefinalamount", new BigDecimal("50"));
        Map<String, BigDecimal> capped = ret(9101L, "-3");
        // The refund of the unpaid 50 is limited to 2, so the receivable stops at 0 and does not
        // turn positive.
        assertAmount("2", capped.get("retrecefinalamount"));
        assertAmount("0", capped.get("linereceivableamount"));
    }

    private static DynamicObject returnLine(Object... values) {
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return")
                .getDynamicObjectCollection("goodsentryentity").addNew();
        for (int i = 0; i < values.length; i += 2) {
            Object value = values[i + 1];
            // String values are parsed as BigDecimal. Anything else, such as the boolean flags, is
            // set as given.
            line.set((String) values[i], value instanceof String ? new BigDecimal((String) value) : value);
        }
        return line;
    }

    @Test
    void quantityEditRepricesTheReturnLineFromItsUnitPrices() {
        DynamicObject line = returnLine("retailprice", "10", "discountprice", "8", "saleqty", "-3",
                "mustretqty", "5", "stddiscountamount", "2");

        Map<String, BigDecimal> result = SaleReturnAmountHelper.getLineAmountMap(line, ORG_ID, 0L, "saleqty",
                new BigDecimal("-5"));

        assertAmount("-40", result.get("balamount"));
        assertAmount("-50", result.get("amount"));
        assertAmount("2", result.get("stddiscountamount"));
        assertAmount("8", result.get("discountprice"));
        assertAmount("80", result.get("discountrate"));
        // Return of 5: amount 10 × -5 = -50, balance 8 × -5 = -40, discount rate 8 / 10 = 80. The
        // standard discount 2 stays as it was.
        assertAmount("-40", result.get("linereceivableamount"));
    }

    @Test
    void bookedReturnLineIsOwedItsDepositAndReceivedFinalAmount() {
        DynamicObject line = returnLine("isbook", true, "balamount", "-100", "deposit", "-30",
                "receexpectfinalamount", "-20");

        Map<String, BigDecimal> result = SaleReturnAmountHelper.getLineAmountMap(line, ORG_ID, 0L, "deposit",
                new BigDecimal("-40"));

        // A deposit of -40 on a -100 balance is a 40 percent scale. The receivable is -40 + -20 =
        // -60.
        assertAmount("40", result.get("depositscale"));
        assertAmount("-60", result.get("linereceivableamount"));
    }

    @Test
    void zeroReceivableCountsAsAFullScaleAndGiftsAreNotTouched() {
        DynamicObject booked = returnLine("isbook", true);
        assertAmount("100", SaleReturnAmountHelper.getLineAmountMap(booked, ORG_ID, 0L, "deposit", BigDecimal.ZERO)
                .get("depositscale"));

        DynamicObject ordinary = returnLine();
        Map<String, BigDecimal> result = SaleReturnAmountHelper.getLineAmountMap(ordinary, ORG_ID, 0L, "deposit",
                BigDecimal.ZERO);
        assertAmount("100", result.get("finalpaymentscale"));
        // An ordinary line reports a final payment scale of 100 and a deposit scale of 0.
        assertAmount("0", result.get("depositscale"));

        // Gift lines come back with no amounts at all.
        assertTrue(SaleReturnAmountHelper.getLineAmountMap(returnLine("ispresent", true), ORG_ID, 0L, "saleqty",
                BigDecimal.ONE).isEmpty());
    }

    @Test
    void withoutAReturnableQuantityTheWholePushedFinalAmountIsRefundedInModeOne() {
        save("ocpos_store_sysparam", "org", ORG_ID, "retfinalamthandlemode", "1");
        DynamicObject line = returnLine("balamount", "-100", "pushfinalamount", "50");

        Map<String, BigDecimal> result = SaleReturnAmountHelper.getLineAmountMap(line, ORG_ID, 0L, "manualdiscount",
                BigDecimal.ZERO);

        // With no returnable quantity set, mode 1 refunds all 50 pushed. The receivable is -100 +
        // 50 = -50.
        assertAmount("50", result.get("retrecefinalamount"));
        assertAmount("-50", result.get("linereceivableamount"));
    }
}
