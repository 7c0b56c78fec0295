/*
 * Tests matching lots of material 601 in stock org 200 to an outbound quantity under each ordering
 * rule. match reads the lot tracks filtered by material and org, then asks getInsertEntryInfo to
 * cover the quantity from one warehouse in the order the named rule gives. It returns entry rows
 * with lot and quantity, the material name, the precision and a count. lots turns the rows into
 * "lot:qty" strings so whole lists can be compared.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocpos.business.StoreTest;

/**
 * Lots of material 601 (TV) in stock org 200, by business date and expiry: L1 (Jan, 2025-01) 4 in
 * warehouse 1008, L2 (Feb, 2024-09) 10 in 1002 of which order 2002 reserved 5, L3 (Mar, 2024-12) 3
 * and L4 (Apr, 2024-10) 5 in 1009.
 */
class MatchRuleOutHelperTest extends StoreTest {

    @BeforeEach
    void loadLots() {
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> match(long warehouse, long qty, String rule) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", 200L);
        params.put("warehouse", warehouse);
        params.put("material", 601L);
        return MatchRuleOutHelper.getInsertEntryInfo(
                MatchRuleOutHelper.getLotinTracksDataSet(Arrays.asList(new QFilter("material", "=", 601L),
                        new QFilter("org", "=", 200L))),
                BigDecimal.valueOf(qty), params, MatchRuleOutHelper.getOrderByRule(rule));
    }

    @SuppressWarnings("unchecked")
    private static List<String> lots(Map<String, Object> result) {
        // stripTrailingZeros makes 3.000 read as "3", so expected strings do not depend on scale.
        return ((List<Map<String, Object>>) result.get("entryInfo")).stream()
                .map(x -> x.get("lotnumber") + ":" + new BigDecimal(x.get("qty").toString()).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void lotsAreTakenInTheOrderOfTheRuleUntilTheQuantityIsMet() {
        Map<String, Object> result = match(1009L, 4, "A");
        // Rule A takes L3 (March) in full, 3, then 1 from L4 (April), to reach 4.
        assertEquals(Arrays.asList("L3:3", "L4:1"), lots(result));
        assertEquals("TV", result.get("materialName"));
        // A precision of 0 means main-unit quantities are whole.
        assertEquals(0, result.get("precision"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void secondUnitQuantityKeepsItsFraction() {
        DynamicObject l3 = DataStore.find("im_inv_realbalance", 43L);
        // Lot L3 (balance 43) is given a second-unit quantity of 0.5.
        l3.set("qty2nd", new BigDecimal("0.5"));
        DataStore.save(l3);

        Map<String, Object> entry = ((List<Map<String, Object>>) match(1009L, 4, "A").get("entryInfo")).get(0);
        // L3 comes first under rule A, and its second-unit quantity stays 0.5 despite precision 0.
        assertEquals(0, new BigDecimal("0.5").compareTo(new BigDecimal(entry.get("avbqty2nd").toString())));
    }

    @Test
    void eachRuleOrdersTheLotsItsOwnWay() {
        // last in first out, nearest expiry first
        assertEquals(Arrays.asList("L4:4"), lots(match(1009L, 4, "B")));
        // Rule D takes L4 (expiry 2024-10) before L3 (2024-12): all 5 of L4, then 1 of L3.
        assertEquals(Arrays.asList("L4:5", "L3:1"), lots(match(1009L, 6, "D")));
        // Rule C takes L3 before L4: 3 and then 3.
        assertEquals(Arrays.asList("L3:3", "L4:3"), lots(match(1009L, 6, "C")));
    }

    @Test
    void reservedStockIsNotAvailableAndShortStockIsCounted() {
        // L2 holds 10, but 5 are reserved by order 2002, so only 5 are matched against the 8 asked
        // for.
        assertEquals(Arrays.asList("L2:5"), lots(match(1002L, 8, "A")));
        Map<String, Object> result = match(1009L, 10, "A");
        // Warehouse 1009 holds 3 + 5 = 8, which is what count reports when 10 are asked for.
        assertEquals(0, BigDecimal.valueOf(8).compareTo((BigDecimal) result.get("count")));
    }
}
