/*
 * Tests stock allocation for order lines. matchDistributionWarehouse ranks warehouses through the
 * distribution rules, then draws available base quantity warehouse by warehouse in that rank. It
 * returns, per line, an invstatus and one detail per warehouse drawn. Lines in one call share what
 * stock remains, so their order decides who is covered. The statuses seen are "1" covered, "2"
 * short and "3" no rule.
 */
package kd.occ.ocpos.business.inventory.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocpos.business.StoreTest;

/**
 * The rules of QueryDistributionRulesHelperTest rank the warehouses of stock org 200 for item 501
 * (material 601, unit 51) in county 13: 1008, 1001, 1002, 1003, 1005, 1004. Stock of type 21: 4 in
 * 1008, 10 in 1002.
 */
class QueryInventoryHelperTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        load("inventory/stock.json");
    }

    /** A line of org 100, channel 300, item 501 to county 13, without stock type or aux property. */
    private static JSONObject line(long qty, long... stockOrgAndWarehouse) {
        JSONObject line = new JSONObject();
        line.put("saleOrgId", 100L);
        line.put("saleChannelID", 300L);
        line.put("itemId", 501L);
        line.put("materialId", 601L);
        line.put("baseUnitID", 51L);
        line.put("unitId", 51L);
        line.put("baseUnitQty", BigDecimal.valueOf(qty));
        line.put("unitQty", BigDecimal.valueOf(qty));
        line.put("adminDivisionId", 13L);
        // Stock org and warehouse are set only when both are given; a single value is ignored.
        if (stockOrgAndWarehouse.length == 2) {
            line.put("stockOrgId", stockOrgAndWarehouse[0]);
            line.put("warehouseId", stockOrgAndWarehouse[1]);
        }
        return line;
    }

    private static JSONObject match(JSONObject line) {
        // One line in, so the first result is its own.
        return QueryInventoryHelper.matchDistributionWarehouse(Collections.singletonList(line)).get(0);
    }

    private static JSONObject detail(JSONObject result) {
        return result.getJSONArray("invdetailinfolist").getJSONObject(0);
    }

    @Test
    void aLineTakesTheFirstRankedWarehouseWithStock() {
        JSONObject result = match(line(3));
        // Qty 3 fits within the 4 in 1008, the top-ranked warehouse with stock.
        assertEquals("1", result.getString("invstatus"));
        assertEquals(601L, result.getLongValue("materialid"));
        JSONObject detail = detail(result);
        assertEquals(1008L, detail.getLongValue("warehouseid"));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(detail.getBigDecimal("availablebaseqty")));
        assertEquals(21L, detail.getLongValue("invtypeid"));
        assertEquals(200L, detail.getLongValue("ownerid"));
    }

    @Test
    void stockIsDrawnInRankOrderUntilTheLineIsCovered() {
        JSONObject covered = match(line(6));
        assertEquals("1", covered.getString("invstatus"));
        // 6 is covered as 4 from 1008 plus 2 from 1002.
        assertEquals(0, BigDecimal.valueOf(6).compareTo(covered.getBigDecimal("sumAvbBaseQty")));
        // the details are each warehouse drawn: 4 of 1008, then 2 of 1002 complete the line
        assertEquals(1008L, detail(covered).getLongValue("warehouseid"));
        JSONObject completing = covered.getJSONArray("invdetailinfolist").getJSONObject(1);
        assertEquals(1002L, completing.getLongValue("warehouseid"));
        assertEquals(0, BigDecimal.valueOf(2).compareTo(completing.getBigDecimal("availablebaseqty")));

        // 20 asked, but only 4 + 10 = 14 exist, so the line is short with 14 found.
        JSONObject short_ = match(line(20));
        assertEquals("2", short_.getString("invstatus"));
        assertEquals(0, BigDecimal.valueOf(14).compareTo(short_.getBigDecimal("sumAvbBaseQty")));
    }

    @Test
    void linesWithTheSameWarehouseShareItsStock() {
        // The first line takes 6 of 1002's 10, leaving 4 for the second, which is therefore short.
        List<JSONObject> results = QueryInventoryHelper.matchDistributionWarehouse(
                Arrays.asList(line(6, 200L, 1002L), line(6, 200L, 1002L)));
        assertEquals("1", results.get(0).getString("invstatus"));
        assertEquals("2", results.get(1).getString("invstatus"));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(detail(results.get(1)).getBigDecimal("availablebaseqty")));
    }

    @Test
    void aStockTypeOnTheLineTakesOnlyStockOfThatType() {
        JSONObject line = line(1, 200L, 1002L);
        // No stock of type 22 exists, so no detail list is set; type 21 covers the line.
        line.put("invtypeid", 22L);
        JSONObject result = match(line);
        assertNull(result.get("invdetailinfolist"));
        line.put("invtypeid", 21L);
        assertEquals("1", match(line).getString("invstatus"));
    }

    @Test
    void aLineNoRuleServesHasNoStock() {
        JSONObject line = line(1);
        // Org 999 has no rule, so no warehouse is tried and the status is 3.
        line.put("saleOrgId", 999L);
        JSONObject result = match(line);
        assertEquals("3", result.getString("invstatus"));
        assertNull(result.get("invdetailinfolist"));
    }
}
