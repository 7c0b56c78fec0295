/*
 * Tests the sale order amount helpers on loaded orders and on lines built in memory. One part runs
 * a full order recalculation that shares tickets and reserve deposit over the lines. Another
 * reprices a single line from one edited field and returns the new values as a map keyed by field
 * name. The rest shares individual tickets by face value, rate or unit price, and sums the balance
 * of listed lines. Every test reads order fields back after the call, so each asserted value shows
 * how a result was derived.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class SaleOrderAmountHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        // Reloading before each test returns orders 901 and 902 to their fixture state, because
        // every test changes the objects it loads.
        load("saleorder/amount/orders.json");
    }

    private static DynamicObject order(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocpos_saleorder");
    }

    private static DynamicObject row(DynamicObject order, int index) {
        return order.getDynamicObjectCollection("goodsentryentity").get(index);
    }

    private static void assertAmount(String expected, Object actual) {
        // The check uses compareTo rather than equals, so "6" matches a stored 6.00 and a
        // differing scale does not fail it.
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toDecimal(actual)), expected + " <> " + actual);
    }

    @Test
    void recalculatingAnOrderSharesItsTicketAfreshOverTheListedLines() {
        DynamicObject order = order(901L);

        // Row 0 ends at balance 54 after a share of 6, so it starts at 60, and row 1 starts at 40.
        // The share of 10 is therefore 6 and 4, and the price of 27 implies row 0 holds two units.
        SaleOrderAmountHelper.recalculateShareAmount(order);

        // The stale share of 5 is dropped; the face value 10 is split 60:40 over the lines.
        assertAmount("6", row(order, 0).get("ticketshareamount"));
        assertAmount("54", row(order, 0).get("balamount"));
        assertAmount("27", row(order, 0).get("discountprice"));
        assertAmount("54", row(order, 0).get("linereceivableamount"));
        assertAmount("4", row(order, 1).get("ticketshareamount"));
        assertAmount("36", row(order, 1).get("balamount"));
        // The ticket row's paid amount is rewritten to what was actually shared, here 10.
        assertAmount("10", order.getDynamicObjectCollection("useticketentity").get(0).get("utpayamount"));
    }

    @Test
    void changeReturnAndConfirmedConversionBillsShareNoTicket() {
        for (long billType : new long[]{1010L, 1011L, 1006L}) {
            // Order 901 is loaded again on each pass, so the bill type set on the previous pass
            // does not carry over.
            DynamicObject order = order(901L);
            order.set("basebilltype", billType);

            SaleOrderAmountHelper.recalculateShareAmount(order);

            // For these three base bill types the stored share of 5 and the paid amount of 99 are
            // left unchanged.
            assertAmount("5", row(order, 0).get("ticketshareamount"));
            assertAmount("99", order.getDynamicObjectCollection("useticketentity").get(0).get("utpayamount"));
        }
    }

    @Test
    void reserveDepositIsSpreadFromTheFirstLineUpToEachReceivable() {
        DynamicObject order = order(902L);
        // The deposit search only finds the reserve bill once the order has both a store and a
        // member that match it.
        order.set("salebranchid", BusinessDataServiceHelper.loadSingle(500L, "ocdbd_channel"));
        order.set("member", BusinessDataServiceHelper.loadSingle(600L, "ocdbd_user"));

        SaleOrderAmountHelper.recalculateShareAmount(order);

        // 500 deposited - 100 paid - 300 sold leaves 100: 60 fills the first line, 40 goes to the second.
        assertAmount("60", row(order, 0).get("deposit"));
        assertAmount("0", row(order, 0).get("linereceivableamount"));
        assertAmount("40", row(order, 1).get("deposit"));
        assertAmount("40", row(order, 1).get("linereceivableamount"));
        // Row 1 takes 40 and keeps 40 still owed, so its receivable was 80, and 40 of 80 gives a
        // scale of 50.
        assertAmount("50", row(order, 1).get("depositscale"));
    }

    @Test
    void depositIsClearedWhenNoReserveBillOfTheStoreAndMemberMatches() {
        DynamicObject order = order(902L);

        // Store and member are not set here, so no reserve bill matches. The deposit drops to 0
        // and row 0 owes its full 60.
        SaleOrderAmountHelper.recalculateShareAmount(order);

        assertAmount("0", row(order, 0).get("deposit"));
        assertAmount("60", row(order, 0).get("linereceivableamount"));
    }

    @Test
    void editingTheDiscountRateRepricesTheLine() {
        DynamicObject line = line("100", "2");

        // The false argument leaves the line's existing ticket share and deposit in place. Price
        // 100 times 2 gives an amount of 200, and 85 percent of that gives a balance of 170. The
        // standard discount takes the remaining 30.
        Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "discountrate",
                new BigDecimal("85"), false);

        assertAmount("200", result.get("amount"));
        assertAmount("170", result.get("balamount"));
        assertAmount("30", result.get("stddiscountamount"));
        assertAmount("85", result.get("discountprice"));
        assertAmount("85", result.get("discountrate"));
        assertAmount("170", result.get("linereceivableamount"));
    }

    private static DynamicObject line(String retailPrice, String qty) {
        // The line is added to a new order's entry collection, so getParent() returns that order,
        // which the clearing test depends on.
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder")
                .getDynamicObjectCollection("goodsentryentity").addNew();
        line.set("retailprice", new BigDecimal(retailPrice));
        line.set("saleqty", new BigDecimal(qty));
        return line;
    }

    @Test
    void lineFormulasOfEachEditedField() {
        DynamicObject line = line("9.99", "3");
        line.set("ticketshareamount", new BigDecimal("2"));
        // An entered deal price is kept; the standard discount absorbs the rest of the amount.
        Map<String, BigDecimal> price = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "discountprice",
                new BigDecimal("8"), false);
        assertAmount("24", price.get("balamount"));
        assertAmount("3.97", price.get("stddiscountamount"));
        assertAmount("8", price.get("discountprice"));

        // A quantity edit keeps the discounts and gives the returnable quantity.
        line.set("stddiscountamount", new BigDecimal("1"));
        Map<String, BigDecimal> qty = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "saleqty",
                new BigDecimal("3"), false);
        assertAmount("26.97", qty.get("balamount"));
        assertAmount("8.99", qty.get("discountprice"));
        assertAmount("3", qty.get("mustretqty"));
        // The returnable quantity is only filled when the edited field is the quantity.
        assertNull(price.get("mustretqty"));

        line.set("ispresent", true);
        // A present line returns an empty map, so a caller that applies the map changes nothing.
        assertTrue(SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "saleqty", BigDecimal.ONE, false).isEmpty());
    }

    @Test
    void bookedLineOwesTheDepositNowAndTheRestLater() {
        DynamicObject line = line("250", "2");
        line.set("isbook", true);
        line.set("balamount", new BigDecimal("500"));
        line.set("manualdiscount", new BigDecimal("20"));

        Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "depositscale",
                new BigDecimal("10"), false);

        assertAmount("48", result.get("deposit"));
        assertAmount("10", result.get("depositscale"));
        assertAmount("48", result.get("linereceivableamount"));
        assertAmount("432", result.get("expectfinalamount"));
        assertAmount("432", result.get("noreceexpectfinalamount"));
    }

    @Test
    void ordinaryLineLeavesItsUnpaidFinalPaymentOutOfTheReceivable() {
        DynamicObject line = line("250", "2");
        line.set("balamount", new BigDecimal("500"));
        line.set("manualdiscount", new BigDecimal("20"));
        line.set("receivedfinalpayment", new BigDecimal("20"));

        Map<String, BigDecimal> byScale = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "finalpaymentscale",
                new BigDecimal("25"), false);
        assertAmount("120", byScale.get("finalpayment"));
        assertAmount("100", byScale.get("norecefinalamount"));
        assertAmount("380", byScale.get("linereceivableamount"));
        assertAmount("0", byScale.get("expectfinalamount"));

        // An entered final payment gives its scale back: 30 of 480 is 6.25 %.
        Map<String, BigDecimal> byAmount = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "finalpayment",
                new BigDecimal("30"), false);
        assertAmount("6.25", byAmount.get("finalpaymentscale"));
        // With a final payment of 30, 10 remains unreceived after the 20 received, so the
        // receivable is 480 - 10 = 470.
        assertAmount("470", byAmount.get("linereceivableamount"));
    }

    @Test
    void zeroQuantityAndZeroAmountDoNotDivide() {
        DynamicObject line = line("10", "0");

        Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "balamount",
                new BigDecimal("50"), false);

        assertAmount("0", result.get("amount"));
        assertAmount("50", result.get("discountprice"));
        assertAmount("100", result.get("discountrate"));
        assertAmount("-50", result.get("stddiscountamount"));
    }

    @Test
    void clearingSharesResetsTicketShareAndTheDepositOfANotConfirmedLine() {
        DynamicObject line = line("100", "1");
        line.set("ticketshareamount", new BigDecimal("10"));
        line.set("deposit", new BigDecimal("30"));
        // The flag is the order's, not the line's.
        line.getParent().set("notconfirm", true);

        Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(line, "saleqty",
                BigDecimal.ONE, true);

        assertAmount("0", line.get("ticketshareamount"));
        assertAmount("0", line.get("deposit"));
        assertAmount("100", result.get("balamount"));
        assertAmount("100", result.get("linereceivableamount"));
    }

    @Test
    void faceValueTicketGivesTheLastLineTheRemainderAndIsCappedAtTheGoods() {
        DynamicObject order = threeLines("10", "10", "10");
        DynamicObject ticket = useTicket(order, 700L, "1,2,3");

        SaleOrderAmountHelper.shareLineUseTicketAmount(order, ticket);

        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity");
        assertAmount("3.33", rows.get(0).get("ticketshareamount"));
        assertAmount("3.33", rows.get(1).get("ticketshareamount"));
        // 10 / 3 rounds to 3.33 on the first two lines, and the last line takes what is left, 10 -
        // 6.66 = 3.34, so the shares add up exactly.
        assertAmount("3.34", rows.get(2).get("ticketshareamount"));
        assertAmount("10", ticket.get("utpayamount"));

        DynamicObject small = threeLines("3", "2", "9");
        DynamicObject capped = useTicket(small, 700L, "1,2");
        SaleOrderAmountHelper.shareLineUseTicketAmount(small, capped);
        assertAmount("5", capped.get("utpayamount"));
        assertAmount("0", small.getDynamicObjectCollection("goodsentryentity").get(1).get("balamount"));
        assertAmount("0", small.getDynamicObjectCollection("goodsentryentity").get(2).get("ticketshareamount"));
    }

    @Test
    void rateTicketTakesItsShareOfEachReceivableAndPriceTicketOneUnitOfTheFirstLine() {
        DynamicObject order = threeLines("200", "50", "9");
        DynamicObject rate = useTicket(order, 701L, "1,2");
        // The rate ticket takes 40 of the 200 line and 10 of the 50 line, the same 20 percent of
        // each receivable.
        SaleOrderAmountHelper.shareLineUseTicketAmount(order, rate);
        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity");
        assertAmount("40", rows.get(0).get("ticketshareamount"));
        assertAmount("10", rows.get(1).get("ticketshareamount"));
        assertAmount("50", rate.get("utpayamount"));

        DynamicObject price = useTicket(order, 702L, "2,3");
        SaleOrderAmountHelper.shareLineUseTicketAmount(order, price);
        // Line 2's deal price is now 40: that one unit is taken off on top; line 3 is not touched.
        assertAmount("50", rows.get(1).get("ticketshareamount"));
        assertAmount("0", rows.get(2).get("ticketshareamount"));
        assertAmount("40", price.get("utpayamount"));
    }

    @Test
    void ticketLineWithoutTicketTypeSharesNothing() {
        DynamicObject order = threeLines("10", "10", "10");
        DynamicObject ticket = order.getDynamicObjectCollection("useticketentity").addNew();
        // No ticket type is set on this row, so sharing finds no rule and leaves every line at 0.
        ticket.set("utgoodsseq", "1");

        SaleOrderAmountHelper.shareLineUseTicketAmount(order, ticket);

        assertAmount("0", order.getDynamicObjectCollection("goodsentryentity").get(0).get("ticketshareamount"));
    }

    @Test
    void reSharingSkipsReturnedLinesAndDoesNotPileUp() {
        DynamicObject order = threeLines("60", "40", "30");
        DynamicObject returned = order.getDynamicObjectCollection("goodsentryentity").get(2);
        returned.set("saleoption", "0");
        returned.set("ticketshareamount", new BigDecimal("7"));
        useTicket(order, 700L, "1,2");

        SaleOrderAmountHelper.shareAllLineUseTicketAmount(order);
        // Running it twice gives the same 6 and 4, not 12 and 8, because each pass recomputes the
        // shares instead of adding to them.
        SaleOrderAmountHelper.shareAllLineUseTicketAmount(order);

        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity");
        assertAmount("6", rows.get(0).get("ticketshareamount"));
        assertAmount("4", rows.get(1).get("ticketshareamount"));
        assertAmount("7", returned.get("ticketshareamount"));
    }

    @Test
    void goodsAmountSumsTheBalanceOfTheListedLines() {
        DynamicObject order = threeLines("60", "40", "30");

        BigDecimal amount = SaleOrderAmountHelper.getGoodsAmount(Arrays.asList("1", "3", "9"),
                order.getDynamicObjectCollection("goodsentryentity"));

        assertAmount("90", amount);
    }

    /** An order of three one-unit lines (seq 1..3) whose price is each given amount. */
    private static DynamicObject threeLines(String... amounts) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity");
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            BigDecimal amount = new BigDecimal(amounts[i]);
            // Setting all five price fields to the same value gives each line one undiscounted
            // unit, so any share taken is the only change.
            for (String key : new String[]{"retailprice", "amount", "balamount", "discountprice", "linereceivableamount"}) {
                row.set(key, amount);
            }
            row.set("saleqty", BigDecimal.ONE);
        }
        return order;
    }

    private static DynamicObject useTicket(DynamicObject order, long ticketTypeId, String goodsSeq) {
        DynamicObject ticket = order.getDynamicObjectCollection("useticketentity").addNew();
        ticket.set("uttickettype", ticketTypeId);
        ticket.set("utgoodsseq", goodsSeq);
        return ticket;
    }
}
