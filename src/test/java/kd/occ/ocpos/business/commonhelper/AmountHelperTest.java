/*
 * Tests AmountHelper: wipe-zero rounding taken from the org's store parameters, the amount still
 * to pay on an order, and the full price, discount, tax and local-currency breakdown of one sales
 * line. The line builder fixes the tax rate at 13% and every precision at 2. Each case therefore
 * varies only the tax mode, quantity, price, discount and exchange rate. The expected values below
 * can be traced by hand from those inputs.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.AmountInfo;

class AmountHelperTest extends StoreTest {

    /**
     * Branch 500 here and branch 0 in wipe() both take the mode from the org's parameter record,
     * so the branch id does not change the result in these cases.
     */
    private static final long BRANCH = 500L;

    @Test
    void wipeZeroModeOfTheOrgRoundsTheAmount() {
        // Mode D cuts 123.45 down to tens, giving 120.
        save("ocpos_store_sysparam", "org", ORG_ID, "wipezeromode", "D");

        assertEquals(new BigDecimal("120"), AmountHelper.getAmountAfterWipeZeroMode(ORG_ID, BRANCH, new BigDecimal("123.45")));
    }

    @Test
    void eachWipeZeroModeCutsOrRoundsToItsUnit() {
        // One parameter record is reused: wipe() overwrites its mode and saves it before every
        // call.
        DynamicObject params = save("ocpos_store_sysparam", "org", ORG_ID);
        // A null mode and mode A leave the amount unchanged. B cuts to one place (123.45 to
        // 123.4). C cuts to a whole number toward zero, so -123.45 gives -123.
        assertEquals(new BigDecimal("123.45"), wipe(params, null, "123.45"));
        assertEquals(new BigDecimal("123.45"), wipe(params, "A", "123.45"));
        assertEquals(new BigDecimal("123.4"), wipe(params, "B", "123.45"));
        assertEquals(new BigDecimal("123"), wipe(params, "C", "123.45"));
        assertEquals(new BigDecimal("-123"), wipe(params, "C", "-123.45"));
        assertEquals(new BigDecimal("100"), wipe(params, "E", "199.99"));
        assertEquals(new BigDecimal("123.5"), wipe(params, "F", "123.45"));
        assertEquals(new BigDecimal("124"), wipe(params, "G", "123.5"));
        assertEquals(new BigDecimal("130"), wipe(params, "H", "125"));
        assertEquals(new BigDecimal("200"), wipe(params, "I", "150"));
    }

    private static BigDecimal wipe(DynamicObject params, String mode, String amount) {
        params.set("wipezeromode", mode);
        SaveServiceHelper.save(new DynamicObject[]{params});
        return AmountHelper.getAmountAfterWipeZeroMode(ORG_ID, 0L, new BigDecimal(amount));
    }

    @Test
    void needPayAmountIsReceivableLessReceived() {
        // For a type-B order, 100 receivable less 30 already received leaves 70 to pay.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        order.set("biztype", "B");
        order.set("receivableamount", new BigDecimal("100"));
        order.set("totalrealamount", new BigDecimal("30"));

        assertEquals(new BigDecimal("70"), AmountHelper.getNeedPayAmount(order, 1L));
    }

    @Test
    void taxInclusiveLineWithRateDiscount() {
        // The price is 113 / 1.13 = 100.00, and the gross is 2 × 113 = 226. A 10% rate discount is
        // 22.60, leaving 203.40. That splits into 180.00 net (203.40 / 1.13) and 23.40 tax. With
        // an exchange rate of 0, no local amount is filled.
        AmountInfo info = AmountHelper.getAmount(line(true, "2", null, "113", "A", "10", "0"));

        assertEquals(new BigDecimal("100.00"), info.getPrice());
        assertEquals(new BigDecimal("22.60"), info.getDiscountAmount());
        assertEquals(new BigDecimal("203.40"), info.getAmountAndTax());
        assertEquals(new BigDecimal("23.40"), info.getTaxAmount());
        assertEquals(new BigDecimal("180.00"), info.getAmount());
        assertNull(info.getCurAmount());
    }

    @Test
    void taxInclusiveLineTakesTaxOutOfTheGross() {
        // 3 × 10 = 30.00 gross. The net is 30 / 1.13 = 26.548…, rounded to 26.55. Tax is the
        // remainder, 3.45.
        AmountInfo plain = AmountHelper.getAmount(line(true, "3", null, "10", null, null, "0"));
        assertEquals(new BigDecimal("30.00"), plain.getAmountAndTax());
        assertEquals(new BigDecimal("3.45"), plain.getTaxAmount());
        assertEquals(new BigDecimal("26.55"), plain.getAmount());

        // The string "NULL" as discount type applies no discount even though a rate of 10 is set.
        AmountInfo noDiscountType = AmountHelper.getAmount(line(true, "3", null, "10", "NULL", "10", "0"));
        assertEquals(new BigDecimal("30.00"), noDiscountType.getAmountAndTax());
        assertEquals(new BigDecimal("0"), noDiscountType.getDiscountAmount());

        // Type B takes 5 off per unit, so 10.00 in total. 226 − 10 = 216.00, which splits into
        // 191.15 net (216 / 1.13) and 24.85 tax.
        AmountInfo unitDiscount = AmountHelper.getAmount(line(true, "2", null, "113", "B", "5", "0"));
        assertEquals(new BigDecimal("10.00"), unitDiscount.getDiscountAmount());
        assertEquals(new BigDecimal("216.00"), unitDiscount.getAmountAndTax());
        assertEquals(new BigDecimal("24.85"), unitDiscount.getTaxAmount());
        assertEquals(new BigDecimal("191.15"), unitDiscount.getAmount());
    }

    @Test
    void netPriceLineAddsTaxToTheAmount() {
        // On a net price the gross price is 100 × 1.13 = 113.00. The 10% discount comes off the
        // net 200, leaving 180.00. Tax is 23.40 and the total is 203.40. The discount is reported
        // tax-inclusive: 10% of 226 is 22.60.
        AmountInfo rate = AmountHelper.getAmount(line(false, "2", "100", null, "A", "10", "0"));
        assertEquals(new BigDecimal("113.00"), rate.getPriceAndTax());
        assertEquals(new BigDecimal("22.60"), rate.getDiscountAmount());
        assertEquals(new BigDecimal("180.00"), rate.getAmount());
        assertEquals(new BigDecimal("23.40"), rate.getTaxAmount());
        assertEquals(new BigDecimal("203.40"), rate.getAmountAndTax());

        // Type B takes 5 × 2 = 10 off the net amount, leaving 190.00. Tax is 24.70 and the total
        // is 214.70. The reported discount is the tax-inclusive 10 × 1.13 = 11.30.
        AmountInfo unitDiscount = AmountHelper.getAmount(line(false, "2", "100", null, "B", "5", "0"));
        assertEquals(new BigDecimal("11.30"), unitDiscount.getDiscountAmount());
        assertEquals(new BigDecimal("190.00"), unitDiscount.getAmount());
        assertEquals(new BigDecimal("24.70"), unitDiscount.getTaxAmount());
        assertEquals(new BigDecimal("214.70"), unitDiscount.getAmountAndTax());
    }

    @Test
    void lineWithoutThePriceOfItsModeIsZero() {
        // In tax-inclusive mode only priceAndTax counts. It is 0, so the net price of 100 is
        // ignored and every price and amount is zero.
        AmountInfo info = AmountHelper.getAmount(line(true, "2", "100", "0", null, null, "0"));

        assertEquals(BigDecimal.ZERO, info.getPrice());
        assertEquals(BigDecimal.ZERO, info.getPriceAndTax());
        assertEquals(BigDecimal.ZERO, info.getAmount());
        assertEquals(BigDecimal.ZERO, info.getAmountAndTax());
    }

    @Test
    void lineWithoutQuantityOnlyRoundsThePrices() {
        // With a quantity of 0, only the prices are worked out. The net price comes from the
        // rounded 11.31: 11.31 / 1.13 = 10.009 rounds to 10.01, whereas 11.305 / 1.13 would round
        // to 10.00.
        AmountInfo taxInclusive = AmountHelper.getAmount(line(true, "0", null, "11.305", null, null, "0"));
        assertEquals(new BigDecimal("11.31"), taxInclusive.getPriceAndTax());
        assertEquals(new BigDecimal("10.01"), taxInclusive.getPrice());
        assertEquals(BigDecimal.ZERO, taxInclusive.getAmountAndTax());

        // A null quantity behaves like zero. The price 10.005 rounds to 10.01, and 10.01 × 1.13 =
        // 11.3113 gives 11.31.
        AmountInfo net = AmountHelper.getAmount(line(false, null, "10.005", null, null, null, "0"));
        assertEquals(new BigDecimal("10.01"), net.getPrice());
        assertEquals(new BigDecimal("11.31"), net.getPriceAndTax());
        assertEquals(BigDecimal.ZERO, net.getAmount());
    }

    @Test
    void exchangeRateGivesLocalAmountsThatAddUp() {
        // At rate 0.125 the gross is 30 × 0.125 = 3.75 and the tax is 3.45 × 0.125 = 0.43125,
        // which gives 0.43. The local net is 3.32, so the local net and tax add up to the local
        // gross.
        AmountInfo taxInclusive = AmountHelper.getAmount(line(true, "3", null, "10", null, null, "0.125"));
        assertEquals(new BigDecimal("0.43"), taxInclusive.getCurTaxAmount());
        assertEquals(new BigDecimal("3.75"), taxInclusive.getCurAmountAndTax());
        assertEquals(new BigDecimal("3.32"), taxInclusive.getCurAmount());

        // The local amounts are 180 × 6.5 = 1170.00 and 23.40 × 6.5 = 152.10, which sum to
        // 1322.10.
        AmountInfo net = AmountHelper.getAmount(line(false, "2", "100", null, "A", "10", "6.5"));
        assertEquals(new BigDecimal("1170.00"), net.getCurAmount());
        assertEquals(new BigDecimal("152.10"), net.getCurTaxAmount());
        assertEquals(new BigDecimal("1322.10"), net.getCurAmountAndTax());
    }

    /** A line at 13% tax, amounts and prices to 2 places. */
    private static AmountInfo line(boolean tax, String qty, String price, String priceAndTax, String discountType,
                                   String discount, String exchangeRate) {
        AmountInfo info = new AmountInfo();
        info.setTax(tax);
        info.setQty(qty == null ? null : new BigDecimal(qty));
        info.setPrice(price == null ? null : new BigDecimal(price));
        info.setPriceAndTax(priceAndTax == null ? null : new BigDecimal(priceAndTax));
        info.setTaxRate(new BigDecimal("13"));
        info.setDiscountType(discountType);
        info.setDiscountRate(discount == null ? null : new BigDecimal(discount));
        info.setSettleAmtPrecision(2);
        info.setSettlePricePrecision(2);
        info.setCurrencyAmtPrecision(2);
        // exchangeRate must not be null here, because new BigDecimal(null) throws. Callers pass
        // "0" when no local amounts are wanted.
        info.setExChangeRate(new BigDecimal(exchangeRate));
        return info;
    }
}
