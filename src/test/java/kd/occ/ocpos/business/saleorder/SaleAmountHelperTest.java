/*
 * Tests SaleAmountHelper, which recalculates the money fields of sale order, return and change
 * lines and validates edits of deposits, final payments, discounts and deductions. Fixture orders
 * come from orders.json; other bills are built in memory by bill(), which puts one goods line on a
 * new bill of a given type. Validators return an empty string when a value is accepted, and
 * otherwise a message naming the limit as a currency amount, which money() formats the same way
 * for comparison. Amounts are compared by value, not by scale.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class SaleAmountHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("saleorder/amount/orders.json");
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "6" equals 6.00; toDecimal lets fields that hold other
        // number types be compared too.
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toDecimal(actual)), expected + " <> " + actual);
    }

    private static String money(String amount) {
        // Uses the default locale, so expected messages follow the machine's currency format.
        return NumberFormat.getCurrencyInstance().format(new BigDecimal(amount));
    }

    /** A new bill of the entity and type with one goods line holding the given values (name, value, ...). */
    private static DynamicObject bill(String entity, long billType, Object... lineValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("basebilltype", billType);
        DynamicObject line = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        // lineValues holds name and value pairs and must have an even length.
        for (int i = 0; i < lineValues.length; i += 2) {
            Object value = lineValues[i + 1];
            // String values become BigDecimal, except saleoption, which stays a string code; ids
            // and booleans pass through as given.
            boolean amount = value instanceof String && !"saleoption".equals(lineValues[i]);
            line.set((String) lineValues[i], amount ? new BigDecimal((String) value) : value);
        }
        return bill;
    }

    private static DynamicObject line(DynamicObject bill) {
        return bill.getDynamicObjectCollection("goodsentryentity").get(0);
    }

    @Test
    void editingALineOfASaleOrderRecalculatesItAndResharesTheTicket() {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(901L, "ocpos_saleorder");
        DynamicObject first = line(order);

        SaleAmountHelper.updateSaleAmountFields(order, first, "discountrate", new BigDecimal("90"));

        // 90 % of 60 leaves 54 (6 standard discount); the ticket's 10 is then split 54:40.
        assertAmount("6", first.get("stddiscountamount"));
        // The ticket's share is 10 × 54 / 94 = 5.74, so the balance is 54 − 5.74 = 48.26; the
        // second line takes the remaining 4.26, so the shares still add to 10.
        assertAmount("5.74", first.get("ticketshareamount"));
        assertAmount("48.26", first.get("balamount"));
        assertAmount("4.26", order.getDynamicObjectCollection("goodsentryentity").get(1).get("ticketshareamount"));
    }

    @Test
    void changeBillsAndConfirmedConversionsKeepTheirShares() {
        DynamicObject change = bill("ocpos_salechange", 1011L, "retailprice", "100", "saleqty", "1",
                "ticketshareamount", "10");
        // With change item type 1 the ticket share of 10 is kept, giving 100 − 10 = 90; with type
        // 2 it no longer reduces the balance, which becomes the full 100.
        change.set("changeitemtype", "1");
        SaleAmountHelper.updateSaleAmountFields(change, line(change), "saleqty", BigDecimal.ONE);
        assertAmount("90", line(change).get("balamount"));
        change.set("changeitemtype", "2");
        SaleAmountHelper.updateSaleAmountFields(change, line(change), "saleqty", BigDecimal.ONE);
        assertAmount("100", line(change).get("balamount"));

        DynamicObject conversion = bill("ocpos_saleorder", 1006L, "retailprice", "100", "saleqty", "1",
                "ticketshareamount", "10");
        // A conversion of bill type 1006 keeps its share, so the balance is 90, until it is marked
        // notconfirm, after which the balance is the full 100.
        SaleAmountHelper.updateSaleAmountFields(conversion, line(conversion), "saleqty", BigDecimal.ONE);
        assertAmount("90", line(conversion).get("balamount"));
        conversion.set("notconfirm", true);
        SaleAmountHelper.updateSaleAmountFields(conversion, line(conversion), "saleqty", BigDecimal.ONE);
        assertAmount("100", line(conversion).get("balamount"));
    }

    @Test
    void convertedLineTakesItsShareOfTheSourceBookingLine() {
        DynamicObject conversion = bill("ocpos_saleorder", 1006L, "srcbillentryid", 9102L, "saleqty", "2");
        conversion.set("sourcebillid", 910L);

        SaleAmountHelper.updateCvtAmountFieldsByQty(conversion, 1006L, line(conversion));

        // 4 of 10 booked units are left (balance 40, deposit 20); converting 2 of them takes half.
        assertAmount("40", line(conversion).get("amount"));
        assertAmount("20", line(conversion).get("balamount"));
        assertAmount("10", line(conversion).get("deposit"));
        // A deposit of 10 on a balance of 20 is the 50 % scale, and the receivable stays at 0.
        assertAmount("50", line(conversion).get("depositscale"));
        assertAmount("0", line(conversion).get("linereceivableamount"));
    }

    @Test
    void conversionWithoutSourceRecalculatesTheLineFromItsQuantityAndOtherBillsAreLeft() {
        DynamicObject conversion = bill("ocpos_saleorder", 1006L, "retailprice", "50", "saleqty", "2",
                "ticketshareamount", "5");
        // Without a source bill the line is priced from its own quantity, 50 × 2 = 100, and the
        // ticket share of 5 is not taken off.
        SaleAmountHelper.updateCvtAmountFieldsByQty(conversion, 1006L, line(conversion));
        assertAmount("100", line(conversion).get("balamount"));
        assertAmount("2", line(conversion).get("mustretqty"));

        DynamicObject retail = bill("ocpos_saleorder", 1001L, "retailprice", "50", "saleqty", "2");
        // Bill type 1001 is not a conversion, so nothing is calculated and the unset balance reads
        // as 0.
        SaleAmountHelper.updateCvtAmountFieldsByQty(retail, 1001L, line(retail));
        assertAmount("0", line(retail).get("balamount"));
    }

    @Test
    void returnedLineTakesItsShareOfTheSourceSaleLine() {
        DynamicObject ret = bill("ocpos_saleorder_return", 1010L, "srcbillentryid", 9101L, "saleqty", "-3");
        ret.set("sourcebillid", 910L);

        SaleAmountHelper.updateReturnAmountFieldsByQty(ret, 1010L, line(ret));

        assertAmount("-60", line(ret).get("amount"));
        assertAmount("-30", line(ret).get("balamount"));
        assertAmount("-3", line(ret).get("manualdiscount"));
        assertAmount("-27", line(ret).get("linereceivableamount"));
    }

    @Test
    void editingAReturnLineRecalculatesItsAmounts() {
        DynamicObject ret = bill("ocpos_saleorder_return", 1010L, "retailprice", "10", "saleqty", "-3",
                "amount", "-30", "balamount", "-30", "mustretqty", "3");

        // The new price gives 8 × −3 = −24; the standard discount is −30 − (−24) = −6, and the
        // rate is 8 / 10 = 80 %.
        SaleAmountHelper.updateReturnAmountFields(ret, line(ret), 1010L, "discountprice", new BigDecimal("8"));

        assertAmount("-24", line(ret).get("balamount"));
        assertAmount("-6", line(ret).get("stddiscountamount"));
        assertAmount("80", line(ret).get("discountrate"));
        assertAmount("-24", line(ret).get("linereceivableamount"));
    }

    @Test
    void returnRowsAreThoseOfReturnsAndTheReturnedSideOfChanges() {
        DynamicObject row = line(bill("ocpos_saleorder", 1001L));
        // Type 1010 given as a long counts as a return; type 1011 given as a string counts only
        // with sale option 0; a loaded bill type 1010 counts; the int 1010 does not, so the
        // value's Java type matters.
        row.set("basebilltype", 1010L);
        assertTrue(SaleAmountHelper.isReturnRowData(row));
        row.set("basebilltype", "1011");
        row.set("saleoption", "0");
        assertTrue(SaleAmountHelper.isReturnRowData(row));
        row.set("saleoption", "1");
        assertFalse(SaleAmountHelper.isReturnRowData(row));
        row.set("basebilltype", BusinessDataServiceHelper.loadSingle(1010L, "bos_billtype"));
        assertTrue(SaleAmountHelper.isReturnRowData(row));
        row.set("basebilltype", 1010);
        assertFalse(SaleAmountHelper.isReturnRowData(row));
    }

    @Test
    void deductionsMayNotExceedTheLineAmount() {
        DynamicObject row = line(bill("ocpos_saleorder", 1001L, "amount", "100", "notincomedisamount", "10",
                "stddiscountamount", "20"));

        // The ticket share may not exceed 100 − 10 − 20 = 70; for the standard discount the limit
        // is 100 − 10 = 90, since the field being edited is not counted against itself.
        assertEquals("输入金额不能超过 " + money("70") + "，请重新输入。",
                SaleAmountHelper.checkBalAmount(row, "ticketshareamount", new BigDecimal("80")));
        assertEquals("", SaleAmountHelper.checkBalAmount(row, "ticketshareamount", new BigDecimal("70")));
        assertEquals("输入金额不能超过 " + money("90") + "，请重新输入。",
                SaleAmountHelper.checkBalAmount(row, "stddiscountamount", new BigDecimal("91")));
    }

    @Test
    void depositOfABookedLineIsBoundedByItsReceivable() {
        DynamicObject order = bill("ocpos_saleorder", 1001L, "balamount", "150", "manualdiscount", "30");
        FormView view = new FormView(order);
        DynamicObject row = line(order);

        // An unbooked line's deposit is not bounded; once booked it may not exceed 150 − 30 = 120.
        assertEquals("", SaleAmountHelper.depositChanged(view, order, row, "deposit", new BigDecimal("130")));
        row.set("isbook", true);
        assertEquals("订金不能超过 " + money("120") + " (实价金额-手工优惠额)，请重新输入。",
                SaleAmountHelper.depositChanged(view, order, row, "deposit", new BigDecimal("130")));
        assertEquals("", SaleAmountHelper.depositChanged(view, order, row, "deposit", new BigDecimal("30")));

        // A deposit scale above 100 is refused, but with sale option 0 the same 101 is accepted.
        assertEquals("订金比例不能超过100，请重新输入。",
                SaleAmountHelper.depositScaleChanged(view, order, row, "depositscale", new BigDecimal("101")));
        assertEquals("", SaleAmountHelper.depositScaleChanged(view, order, row, "depositscale", new BigDecimal("100")));
        row.set("saleoption", "0");
        assertEquals("", SaleAmountHelper.depositScaleChanged(view, order, row, "depositscale", new BigDecimal("101")));
    }

    @Test
    void finalPaymentOfAnOrdinaryLineIsBoundedByWhatIsLeftToReceive() {
        DynamicObject order = bill("ocpos_saleorder", 1001L, "balamount", "200", "manualdiscount", "20",
                "deposit", "50");
        FormView view = new FormView(order);
        DynamicObject row = line(order);

        // Left to receive is 200 − 20 − 50 = 130, so 150 is refused; taken on the receivable 180,
        // a scale of 80 % is 144, above 130, while 70 % is 126.
        assertEquals("输入金额不能超过 " + money("130") + "，请重新输入。",
                SaleAmountHelper.finalPaymentChanged(view, order, row, "finalpayment", new BigDecimal("150")));
        assertEquals("", SaleAmountHelper.finalPaymentChanged(view, order, row, "finalpayment", new BigDecimal("130")));
        assertEquals("尾款比例不能超过 100，请重新输入。",
                SaleAmountHelper.finalPaymentScaleChanged(view, order, row, "finalpaymentscale", new BigDecimal("80")));
        assertEquals("", SaleAmountHelper.finalPaymentScaleChanged(view, order, row, "finalpaymentscale", new BigDecimal("70")));

        // What was already received lets the final payment exceed the rest, but never the whole receivable.
        row.set("deposit", BigDecimal.ZERO);
        row.set("receivedfinalpayment", new BigDecimal("50"));
        // The limit 180 is 200 − 20, the whole receivable, and the refusal uses the deposit
        // message.
        assertEquals("订金不能超过 " + money("180") + " (实价金额-手工优惠额)，请重新输入。",
                SaleAmountHelper.finalPaymentChanged(view, order, row, "finalpayment", new BigDecimal("220")));

        row.set("isbook", true);
        // A booked line has no final-payment bound, so 999 passes both the amount and the scale
        // checks.
        assertEquals("", SaleAmountHelper.finalPaymentChanged(view, order, row, "finalpayment", new BigDecimal("999")));
        assertEquals("", SaleAmountHelper.finalPaymentScaleChanged(view, order, row, "finalpaymentscale", new BigDecimal("999")));
    }

    @Test
    void returnLinesMustStayAtOrBelowZero() {
        DynamicObject ret = bill("ocpos_saleorder_return", 1010L, "balamount", "-200");
        FormView view = new FormView(ret);
        DynamicObject row = line(ret);

        // On a return the bound runs below zero: −250 lies beyond −200 and is refused, −150 is
        // accepted, any scale passes, and a manual discount of −220 is refused against the −200
        // balance.
        assertEquals("输入金额不能超过 " + money("-200") + "，请重新输入。",
                SaleAmountHelper.finalPaymentChanged(view, ret, row, "finalpayment", new BigDecimal("-250")));
        assertEquals("", SaleAmountHelper.finalPaymentChanged(view, ret, row, "finalpayment", new BigDecimal("-150")));
        assertEquals("", SaleAmountHelper.finalPaymentScaleChanged(view, ret, row, "finalpaymentscale", new BigDecimal("500")));
        assertEquals("输入金额不能超过 " + money("-200") + "，请重新输入。",
                SaleAmountHelper.manualDiscountChanged(ret, row, "manualdiscount", new BigDecimal("-220")));
    }

    @Test
    void returnRowIsToldByTheBillsTypeAndTheRowsSaleOption() {
        DynamicObject ret = bill("ocpos_saleorder_return", 1010L, "amount", "-100");
        // A return line with amount −100 accepts a zero ticket share.
        assertEquals("", SaleAmountHelper.checkBalAmount(line(ret), "ticketshareamount", BigDecimal.ZERO));

        DynamicObject change = bill("ocpos_salechange", 1011L, "saleoption", "0", "balamount", "-100");
        // Type 1011 with sale option 0 is handled as a return row, so its −100 balance bounds the
        // discount from below.
        assertEquals("输入金额不能超过 " + money("-100") + "，请重新输入。",
                SaleAmountHelper.manualDiscountChanged(change, line(change), "manualdiscount", new BigDecimal("-120")));
    }

    @Test
    void manualDiscountMayNotExceedWhatIsLeftToReceive() {
        DynamicObject order = bill("ocpos_saleorder", 1001L, "balamount", "100", "deposit", "30",
                "norecefinalamount", "20");

        // Left to receive is 100 − 30 − 20 = 50.
        assertEquals("输入金额不能超过 " + money("50") + "，请重新输入。",
                SaleAmountHelper.manualDiscountChanged(order, line(order), "manualdiscount", new BigDecimal("60")));
        assertEquals("", SaleAmountHelper.manualDiscountChanged(order, line(order), "manualdiscount", new BigDecimal("50")));
    }

    @Test
    void giftPriceComesFromThePriceSourceTheStoreSets() {
        DynamicObject gift = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        gift.set("bizorgid", ORG_ID);
        gift.set("salebranchid", 500L);
        gift.set("currencyid", 1L);
        gift.set("goodsid", 800L);
        gift.set("barcode", 850L);
        DynamicObject params = save("ocpos_store_sysparam", "org", ORG_ID);

        // Without a price mode set the gift costs 11; mode 1 gives 12 and mode 0 gives 9.5, each
        // read from a different price source in the fixture.
        assertAmount("11", SaleAmountHelper.getGiftPrice(gift, null, false));
        params.set("giftpricesourcemode", "1");
        SaveServiceHelper.save(new DynamicObject[]{params});
        assertAmount("12", SaleAmountHelper.getGiftPrice(gift, null, false));
        params.set("giftpricesourcemode", "0");
        SaveServiceHelper.save(new DynamicObject[]{params});
        assertAmount("9.5", SaleAmountHelper.getGiftPrice(gift, null, false));

        // A promotion's gift names its goods on the goods line.
        DynamicObject goodsLine = line(bill("ocpos_saleorder", 1001L, "goodsid", 800L, "barcode", 850L));
        // With the gift's goods cleared, the goods line supplies goods 800 and the mode-0 price
        // 9.5; without a goods line there are no goods and the price is 0.
        gift.set("goodsid", 0L);
        assertAmount("9.5", SaleAmountHelper.getGiftPrice(gift, goodsLine, true));
        assertAmount("0", SaleAmountHelper.getGiftPrice(gift, null, false));
    }

    @Test
    void policyPriceIsAskedOfTheStoresDefaultSaleOrg() {
        // Store 500 has ORG_ID as its default sale org; store 501 has none, which gives 0.
        assertEquals(ORG_ID, SaleAmountHelper.getSaleOrgId(500L));
        assertEquals(0L, SaleAmountHelper.getSaleOrgId(501L));

        DynamicObject line = line(bill("ocpos_saleorder", 1001L, "saleqty", "1"));
        assertAmount("9.5", SaleAmountHelper.getGiftPrice(line, null, 500L, ORG_ID, 1L, 800L));
        // Changing only the fifth argument from 1 to 2 finds no price, so the result is 0.
        assertAmount("0", SaleAmountHelper.getGiftPrice(line, null, 500L, ORG_ID, 2L, 800L));
    }

    @Test
    void exchangePaysOnlyTheReturnedValueBeyondTheEqualValuePart() {
        DynamicObject change = bill("ocpos_salechange", 1011L, "saleoption", "0", "linereceivableamount", "-100");
        change.getDynamicObjectCollection("goodsentryentity").addNew().set("linereceivableamount", new BigDecimal("150"));

        // A value of 30 gives 130, while 60 stops at 150, the receivable of the new line.
        SaleAmountHelper.updateExchangePayAmount(change, new BigDecimal("30"));
        assertAmount("130", change.get("exchangepayamount"));

        SaleAmountHelper.updateExchangePayAmount(change, new BigDecimal("60"));
        assertAmount("150", change.get("exchangepayamount"));
    }

    @Test
    void needPayAmountIgnoresDepositCompensationAndEqualValuePayments() {
        DynamicObjectCollection pays = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder")
                .getDynamicObjectCollection("finentity");
        long[] payWays = {7L, 8L, 27L, 1L};
        for (long payWay : payWays) {
            DynamicObject pay = pays.addNew();
            pay.set("payway", payWay);
            pay.set("showamount", new BigDecimal("30"));
        }

        // Only the 30 paid by way 1 counts against the 100, leaving 70; with no payments the full
        // 100 is still needed.
        assertAmount("70", SaleAmountHelper.calculateSalePayNeedPayAmount(new BigDecimal("100"), pays));
        assertAmount("100", SaleAmountHelper.calculateSalePayNeedPayAmount(new BigDecimal("100"), null));
    }

    @Test
    void preStoredDepositIsWhatTheAuditedReserveBillHasLeft() {
        // Reserve bill 900 leaves 100 for this store and customer pair; changing the second
        // argument to 601 finds nothing.
        assertAmount("100", SaleAmountHelper.getBookPreStoreAmount(500L, 600L, 900L));
        assertAmount("0", SaleAmountHelper.getBookPreStoreAmount(500L, 601L, 900L));

        DynamicObject reserve = BusinessDataServiceHelper.loadSingle(900L, "ocpos_saleorder");
        reserve.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{reserve});
        // Once the bill is back at status B it is not audited and yields 0.
        assertAmount("0", SaleAmountHelper.getBookPreStoreAmount(500L, 600L, 900L));
    }
}
