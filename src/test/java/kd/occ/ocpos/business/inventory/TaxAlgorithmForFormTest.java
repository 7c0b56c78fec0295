/*
 * Tests the form tax calculation. Each test builds an unsaved store receipt at exchange rate 7
 * with one row whose amount fields all start at zero. It sets a few inputs, then fires a
 * property-changed event for one field through TaxAlgorithmForForm.calByChange and reads back the
 * recomputed row. form() replaces the bill and row fields that assertRow reads, so it must run
 * before any assertion. A second call to form() in one test switches the assertions to the new
 * row.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/** A store receipt at exchange rate 7 with one row: rate 13 %, qty 10. */
class TaxAlgorithmForFormTest extends StoreTest {

    /**
     * Every amount the calculation reads or writes is set to zero first, so each has a value
     * before the change event fires.
     */
    private static final String[] ROW_FIELDS = {"qty", "price", "priceandtax", "taxrate", "discountrate",
            "discountamount", "amount", "taxamount", "amountandtax", "curamount", "curtaxamount", "curamountandtax",
            "actualprice", "actualtaxprice"};

    private DynamicObject bill;

    private DynamicObject row;

    private FormView form(boolean isTax, String discountType) {
        bill = BusinessDataServiceHelper.newDynamicObject("ocpos_store_receive");
        bill.set("istax", isTax);
        bill.set("exchangerate", new BigDecimal("7"));
        bill.set("settlecurrency", null);
        bill.set("currency", null);
        row = bill.getDynamicObjectCollection("entryentity").addNew();
        for (String field : ROW_FIELDS) {
            row.set(field, BigDecimal.ZERO);
        }
        row.set("discounttype", discountType);
        row.set("qty", BigDecimal.TEN);
        row.set("taxrate", new BigDecimal("13"));
        return new FormView(new DataModel(bill));
    }

    private static void change(FormView view, String field) {
        // The change data for row 0 carries no old or new value; only the property names the field
        // that changed.
        new TaxAlgorithmForForm(view).calByChange(new PropertyChangedArgs(view.getModel().getProperty(field),
                new ChangeData(0, null, null, null)));
    }

    private void assertRow(String field, String expected) {
        // compareTo ignores scale, so 100 and 100.00 match.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + ": " + row.get(field));
    }

    @Test
    void aTaxIncludedPriceWithARateDiscountGivesTheRowsAmounts() {
        FormView view = form(true, "A");
        row.set("priceandtax", new BigDecimal("113"));
        row.set("discountrate", BigDecimal.TEN);
        change(view, "qty");
        // 113 including 13 % tax gives price 100. A 10 % rate discount on 10 × 113 = 1130 is 113,
        // leaving 1017 with 117 tax and 900 net. At rate 7 that is 7119 and 6300, and per unit 90
        // and 101.7.
        assertRow("price", "100");
        assertRow("discountamount", "113");
        assertRow("amountandtax", "1017");
        assertRow("taxamount", "117");
        assertRow("amount", "900");
        assertRow("curamountandtax", "7119");
        assertRow("curamount", "6300");
        assertRow("actualprice", "90");
        assertRow("actualtaxprice", "101.7");
    }

    @Test
    void aNetPriceWithAUnitDiscountAddsTheTaxOnTop() {
        FormView view = form(false, "B");
        row.set("price", new BigDecimal("100"));
        row.set("discountrate", BigDecimal.ONE);
        change(view, "price");
        assertRow("priceandtax", "113");
        // the unit discount grossed up by the rate: 10 x 1 x 1.13
        assertRow("discountamount", "11.3");
        // Net 10 × 100 = 1000 less the 10 unit discount is 990; 13 % on it is 128.7, for 1118.7 in
        // all, and 7 × 1118.7 = 7830.9.
        assertRow("amount", "990");
        assertRow("taxamount", "128.7");
        assertRow("amountandtax", "1118.7");
        assertRow("curamountandtax", "7830.9");
    }

    @Test
    void theRateOfAUnitDiscountAndATotalFromARateAreRoundedAsElsewhere() {
        FormView view = form(false, "B");
        row.set("taxrate", new BigDecimal("13.5"));
        row.set("price", new BigDecimal("100"));
        row.set("discountrate", BigDecimal.ONE);
        change(view, "price");
        // 10 x 1 x 1.135, the rate kept at its own scale as calDiscountRate does
        assertRow("discountamount", "11.35");
        view = form(true, "A");
        // Changing the actual tax price to 2.9 against a list price of 3 back-calculates a rate
        // discount of 0.1 / 3.
        row.set("priceandtax", new BigDecimal("3"));
        row.set("actualtaxprice", new BigDecimal("2.9"));
        change(view, "actualtaxprice");
        // 30 less 3.3333 % is 29.00001
        assertRow("amountandtax", "29.00");
    }

    @Test
    void aNewExchangeRateRecalculatesTheLocalAmountsOnly() {
        // With no discount type, only the exchange-rate change drives this test.
        FormView view = form(true, null);
        row.set("amountandtax", new BigDecimal("113"));
        row.set("taxamount", new BigDecimal("13"));
        bill.set("exchangerate", new BigDecimal("2"));
        change(view, "exchangerate");
        // 113 × 2 = 226 and 13 × 2 = 26, with the net taken as 226 − 26 = 200, while the foreign
        // amount stays 0 as set.
        assertRow("curamountandtax", "226");
        assertRow("curtaxamount", "26");
        assertRow("curamount", "200");
        assertRow("amount", "0");
    }

    @Test
    void anAmountOverTheMaximumIsRefused() {
        FormView view = form(true, null);
        // 10 × 9999999999999 is over the maximum, so the change throws instead of writing the row.
        row.set("priceandtax", new BigDecimal("9999999999999"));
        KDBizException e = assertThrows(KDBizException.class, () -> change(view, "qty"));
        assertEquals("金额超过系统预制最大值[9999999999999]，请检查录入相关数据！", e.getMessage());
    }
}
