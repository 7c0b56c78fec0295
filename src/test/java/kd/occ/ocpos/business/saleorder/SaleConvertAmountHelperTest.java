/*
 * Tests SaleConvertAmountHelper.getLineAmountMapBySaleQty, which scales the amounts of a booked
 * line of sale order 910 to a quantity and returns them by field name. Each test reloads the
 * order, and edits made to that in-memory copy reach the helper directly, so nothing is saved. The
 * result is null for an unknown line id and empty for lines that cannot be converted.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class SaleConvertAmountHelperTest extends StoreTest {

    private DynamicObject sale;

    @BeforeEach
    void loadSale() {
        load("saleorder/amount/orders.json");
        sale = BusinessDataServiceHelper.loadSingle(910L, "ocpos_saleorder");
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toDecimal(actual)), expected + " <> " + actual);
    }

    private Map<String, BigDecimal> convert(long entryId, String qty) {
        return SaleConvertAmountHelper.getLineAmountMapBySaleQty(sale, entryId, new BigDecimal(qty));
    }

    private DynamicObject bookedLine() {
        return sale.getDynamicObjectCollection("goodsentryentity").get(1);
    }

    @Test
    void convertingAllThatIsLeftKeepsTheRemainderUnscaled() {
        // Taking all 4 remaining units returns the remainder as it stands, and
        // noreceexpectfinalamount is absent from the map.
        Map<String, BigDecimal> result = convert(9102L, "-4");

        assertAmount("40", result.get("balamount"));
        assertAmount("20", result.get("deposit"));
        assertAmount("50", result.get("expectfinalamount"));
        assertAmount("0", result.get("linereceivableamount"));
        assertFalse(result.containsKey("noreceexpectfinalamount"));
    }

    @Test
    void onlyBookedLinesWithQuantitiesAreConverted() {
        // 9999 is no line of the order, 9101 and 9103 are not convertible, and a booked line with
        // mustretqty 0 has nothing left to convert.
        assertNull(convert(9999L, "1"));
        assertTrue(convert(9101L, "1").isEmpty());
        assertTrue(convert(9103L, "1").isEmpty());

        bookedLine().set("mustretqty", BigDecimal.ZERO);
        assertTrue(convert(9102L, "1").isEmpty());
    }

    @Test
    void amountsAreRoundedToTheOrderCurrencyPrecision() {
        bookedLine().set("balamount", new BigDecimal("33.33"));
        // 33.33 × 2 / 10 = 6.666, rounded to 6.67 at two places; with amount precision 0 it
        // becomes 7.
        assertAmount("6.67", convert(9102L, "2").get("balamount"));

        DynamicObject currency = BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
        currency.set("amtprecision", 0);
        sale.set("currencyid", currency);
        assertAmount("7", convert(9102L, "2").get("balamount"));
    }

    @Test
    void zeroAmountKeepsTheFullDiscountRateAndZeroBalanceTheZeroDepositScale() {
        bookedLine().set("amount", BigDecimal.ZERO);
        bookedLine().set("balamount", BigDecimal.ZERO);

        Map<String, BigDecimal> result = convert(9102L, "2");

        // A zero amount keeps the rate at 100 rather than dividing by zero, and a zero balance
        // gives a deposit scale of 0.
        assertAmount("100", result.get("discountrate"));
        assertAmount("0", result.get("depositscale"));
    }
}
