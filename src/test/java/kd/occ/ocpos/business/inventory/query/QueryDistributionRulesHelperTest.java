/*
 * Tests how distribution rules are matched and ranked for a sale org, channel, item and
 * administrative division. Each param is matched against the rules loaded from stock.json, and
 * warehouses() reads the ERP warehouse of each returned rule in order. The batch test sends
 * several params at once and separates the results by adminDivisionId, so each returned rule
 * carries the division of the param it matched.
 */
package kd.occ.ocpos.business.inventory.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Divisions: province 11, city 12, counties 13 and 15, street 14 (of 13), country 1. Item 501 is
 * filed under class 701 (below 700). Rules of org 100 name their ERP warehouse after themselves:
 * 1001 item on channel 300 in county 13 (priority 1), 1008 the same with priority 0, 1002 item on
 * the channel in city 12, 1003 item on any channel in province 11, 1004 class 700 on the channel in
 * the country, 1005 any goods on any channel in the country, 1006 as 1001 but disabled, 1007 item on
 * the channel in county 15.
 */
class QueryDistributionRulesHelperTest extends StoreTest {

    @BeforeEach
    void loadRules() {
        load("inventory/stock.json");
    }

    /**
     * The last test leaves out channel and division and gets no rule back.
     */
    private static JSONObject param(long division) {
        JSONObject param = new JSONObject();
        param.put("saleOrgId", 100L);
        param.put("saleChannelId", 300L);
        param.put("itemId", 501L);
        param.put("adminDivisionId", division);
        return param;
    }

    private static List<Long> warehouses(long division) {
        return QueryDistributionRulesHelper.matchDistributionRules(Collections.singletonList(param(division))).stream()
                .map(x -> x.getLong("warehouseId")).collect(Collectors.toList());
    }

    @Test
    void rulesOfAnAddressComeMostSpecificFirst() {
        // the item on the channel, county (by priority) before city; then on any channel,
        // province before country; then the item's class
        assertEquals(List.of(1008L, 1001L, 1002L, 1003L, 1005L, 1004L), warehouses(13L));
    }

    @Test
    void anAddressMatchesTheRulesOfItsOwnDivisionAndThoseAbove() {
        // Street 14 lies in county 13, so it gets the county's full list; 1006 is disabled and
        // 1007 belongs to another county, so neither appears.
        assertEquals(List.of(1008L, 1001L, 1002L, 1003L, 1005L, 1004L), warehouses(14L));
        // City 12 loses the county rules, and province 11 loses the city rule too.
        assertEquals(List.of(1002L, 1003L, 1005L, 1004L), warehouses(12L));
        assertEquals(List.of(1003L, 1005L, 1004L), warehouses(11L));
        // an id that is no division is taken as the country
        assertEquals(List.of(1005L, 1004L), warehouses(1L));
    }

    @Test
    void batchedAddressesEachKeepTheirOwnRules() {
        List<JSONObject> rules = QueryDistributionRulesHelper.matchDistributionRules(List.of(param(13L), param(15L)));
        // For county 15, rule 1007 takes the place of 1008 and 1001; the higher divisions follow
        // as for 13.
        assertEquals(List.of(1007L, 1002L, 1003L, 1005L, 1004L), rules.stream()
                .filter(x -> x.getLongValue("adminDivisionId") == 15L).map(x -> x.getLong("warehouseId"))
                .collect(Collectors.toList()));
        // a rule of org 200 in country 1 fits neither the org-100 address nor the org-200 one in country 2
        DataStore.loadJson("""
                {"ocdbd_distributionrules": [{"id": 9, "enable": "1", "saleorg": 200, "country": 1, "mode": 801,
                    "inventoryorg": 200, "erpstock": 1009, "priority": 1}]}""");
        // Org 200 in division 2: rule 9 names org 200 but country 1, and the other param is org
        // 100, so neither takes it.
        JSONObject other = param(2L);
        other.put("saleOrgId", 200L);
        assertTrue(QueryDistributionRulesHelper.matchDistributionRules(List.of(param(13L), other)).stream()
                .noneMatch(x -> x.getLongValue("warehouseId") == 1009L));
    }

    @Test
    void paramsWithoutOrgItemOrDivisionMatchNothing() {
        JSONObject param = new JSONObject();
        param.put("saleOrgId", 100L);
        param.put("itemId", 501L);
        // Without channel and division the param matches no rule, not even the country-wide ones.
        assertEquals(0, QueryDistributionRulesHelper.matchDistributionRules(Collections.singletonList(param)).size());
    }
}
