/*
 * Tests CurrencyHelper's lookups. It finds the company of an org in the company view, climbing
 * through parents when asked. From that company it takes the base currency and exchange-rate table
 * from accounting info, and it reads a rate from a rate table for a date. initCurrency combines
 * these into a map for a branch and an org. Each test reads the org and rate data described above
 * from the fixture.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Company 200 (base currency 7, rate table 70) is its own company in the type-10 view; store 201
 * and counter 202 reach it through their type-15 parents. 203 has no parent, 204 is a company
 * without accounting info. Table 70 holds one rate, USD (8) to CNY (7) 7.1 from 2024-01-01.
 */
class CurrencyHelperTest extends StoreTest {

    /**
     * Any date after 2024-01-01 falls while the fixture's single 7.1 rate is in force.
     */
    private static final Date JUNE_2024 = DynamicObject.toDate("2024-06-01");

    @BeforeEach
    void loadCompanies() {
        load("commonhelper/companies.json");
    }

    @Test
    void currencyOfAnOrgIsTheBaseCurrencyOfItsCompany() {
        // Store 201 reaches company 200 through its parent, so it gets 200's base currency, 7.
        assertEquals(7L, CurrencyHelper.getCurrency(201L).getPkValue());
    }

    @Test
    void exRateTableOfAnOrgIsThatOfItsCompany() {
        assertEquals(70L, CurrencyHelper.getExRateTable(201L).getPkValue());
    }

    @Test
    void currencyAndExRateTableOfACompany() {
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(200L);

        // The map uses the keys baseCurrencyID and exchangeRateTableID.
        assertEquals(7L, map.get("baseCurrencyID"));
        assertEquals(70L, map.get("exchangeRateTableID"));
    }

    @Test
    void orgWithoutAccountingInfoHasNoCurrencyOrTable() {
        // An id of 0, null or -1, an org with no parent (203) and a company without accounting
        // info (204) all give null rather than empty results.
        assertNull(CurrencyHelper.getCurrency(0L));
        assertNull(CurrencyHelper.getExRateTable(null));
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(-1L));
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(203L));
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(204L));
    }

    @Test
    void companyOfAnOrgInTheCompanyView() {
        // With both flags false, only the org itself is looked up in the company view. The result
        // map carries id, number and name.
        Map<String, Object> company = CurrencyHelper.getCompanyByOrg(200L, false, false);

        assertEquals(200L, company.get("id"));
        assertEquals("C1", company.get("number"));
        assertEquals("华东公司", company.get("name"));
    }

    @Test
    void companyIsSearchedUpTheParentsOnlyWhenAsked() {
        // The third argument lets 202 climb to company 200. Without it, store 201 is not a company
        // itself and gets an empty map, not null. 203 has no parent to climb to, and id 0 matches
        // nothing.
        assertEquals(200L, CurrencyHelper.getCompanyByOrg(202L, false, true).get("id"));
        assertTrue(CurrencyHelper.getCompanyByOrg(201L, false, false).isEmpty());
        assertTrue(CurrencyHelper.getCompanyByOrg(203L, false, true).isEmpty());
        assertTrue(CurrencyHelper.getCompanyByOrg(0L, false, true).isEmpty());
    }

    @Test
    void businessUnitSearchSkipsCompaniesThatAreNoBusinessUnit() {
        // The second argument also requires the company to be a business unit. 204 is a company
        // but fails this check, while 200 passes.
        assertEquals(204L, CurrencyHelper.getCompanyByOrg(204L, false, false).get("id"));
        assertTrue(CurrencyHelper.getCompanyByOrg(204L, true, false).isEmpty());
        assertEquals(200L, CurrencyHelper.getCompanyByOrg(200L, true, false).get("id"));
    }

    @Test
    void exchangeRateOnADate() {
        // This is the USD (8) to CNY (7) rate from table 70 in force on the given date.
        assertEquals(new BigDecimal("7.1"), CurrencyHelper.getExChangeRate(8L, 7L, 70L, JUNE_2024));
    }

    @Test
    void exchangeRateNow() {
        // Without a date the current time is used. This holds only while the run date is after
        // 2024-01-01.
        assertEquals(new BigDecimal("7.1"), CurrencyHelper.getExChangeRate(8L, 7L, 70L));
    }

    @Test
    void exchangeRateOfACurrencyToItselfIsOne() {
        // Same source and target currency returns ONE without reading a table, even a null one. In
        // getCurrencyRate the target given as the string "8" still counts as the same currency.
        assertEquals(BigDecimal.ONE, CurrencyHelper.getExChangeRate(8L, 8L, null));
        assertEquals(BigDecimal.ONE, CurrencyHelper.getExChangeRate(8L, 8L, null, JUNE_2024));
        assertEquals(BigDecimal.ONE, CurrencyHelper.getCurrencyRate(8L, "8", 70L, JUNE_2024));
    }

    @Test
    void currencyRateIsTheDirectRateInForce() {
        assertEquals(new BigDecimal("7.1"), CurrencyHelper.getCurrencyRate(8L, 7L, 70L, JUNE_2024));
    }

    @Test
    void currencyRateFallsBackToTheReverseIndirectRateElseZero() {
        // There is no direct 7-to-8 row, so the indirect rate of the 8-to-7 row, 0.1408, is used.
        // Before that row takes effect on 2024-01-01, there is no rate and the result is ZERO, not
        // null.
        assertEquals(new BigDecimal("0.1408"), CurrencyHelper.getCurrencyRate(7L, 8L, 70L, JUNE_2024));
        assertEquals(BigDecimal.ZERO, CurrencyHelper.getCurrencyRate(8L, 7L, 70L, DynamicObject.toDate("2023-12-31")));
    }

    @Test
    void currencyRateIsTheLatestInForceDirectAndReverse() {
        // This adds a later row from 2024-03-01. On the June date it is the newest in force, so it
        // wins in both directions over the January row.
        save("bd_exrate_tree", "exctable", 70L, "orgcur", 8L, "cur", 7L, "effectdate", DynamicObject.toDate("2024-03-01"),
                "excval", new BigDecimal("7.2"), "indirectexrate", new BigDecimal("0.1389"));

        assertEquals(new BigDecimal("7.2"), CurrencyHelper.getCurrencyRate(8L, 7L, 70L, JUNE_2024));
        assertEquals(new BigDecimal("0.1389"), CurrencyHelper.getCurrencyRate(7L, 8L, 70L, JUNE_2024));
    }

    @Test
    void initCurrencyTakesTheBranchCurrencyAndTheOrgBaseCurrency() {
        // The branch gives the document currency 8, and org 201 gives local currency 7 and table
        // 70. The finance rate is therefore 8 to 7 from table 70, 7.1.
        Map<String, Object> map = CurrencyHelper.initCurrency(branch(8L), 201L);

        assertEquals(8L, map.get("currencyid"));
        assertEquals(7L, map.get("locurrencyid"));
        assertEquals(70L, map.get("exratetable"));
        assertEquals(new BigDecimal("7.1"), map.get("financeexchangerate"));
    }

    @Test
    void initCurrencyWithoutAccountingInfoGivesZeros() {
        // Without accounting info, the local currency and table become 0L and the rate
        // BigDecimal.ZERO instead of nulls, while the branch currency is still filled.
        Map<String, Object> map = CurrencyHelper.initCurrency(branch(8L), 203L);

        assertEquals(8L, map.get("currencyid"));
        assertEquals(0L, map.get("locurrencyid"));
        assertEquals(0L, map.get("exratetable"));
        assertEquals(BigDecimal.ZERO, map.get("financeexchangerate"));
    }

    private static DynamicObject branch(long currencyId) {
        DynamicObject branch = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
        branch.set("currency", currencyId);
        return branch;
    }
}
