/*
 * Tests SaleOrderDeliveryInfoHelper against the stock and order fixtures loaded before each test.
 * getDeliveryInfo takes one item's params map and returns either isSuccess with a deliveryData map
 * of per-warehouse rows, or an errorMsg. exactMatchingDeliveryInfo checks a batch of lines, each
 * already tied to a warehouse, and returns one message per line. fillDeliveryDataAboutStock and
 * setDeliveryBillId write results back onto the order's salesorderdelivery sub-entries. The params
 * helper fixes org, store, item, unit and county, so each test varies only quantity, delivery date
 * or a few keys.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Item 501 (material 601, unit 51) of org 100, store 300, to county 13: the rules of
 * QueryDistributionRulesHelperTest rank warehouses 1008 (4 in stock), 1001, 1002 (10), 1003, 1005,
 * 1004 of stock org 200, mode 801. Over-sale policy row 4011 allows 5 from warehouse 1003, expected
 * on 2024-05-10.
 */
class SaleOrderDeliveryInfoHelperTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        // Stock is loaded before the orders, and both are loaded for every test, so each test sees
        // the same balances and order 2001.
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    /**
     * Builds the input map read by both getDeliveryInfo and exactMatchingDeliveryInfo. Sale unit
     * and base unit are both 51, so the quantity is written unchanged to both unitQty and
     * baseUnitQty.
     */
    private static Map<String, Object> params(long qty, String deliveryDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("saleOrgId", 100L);
        params.put("saleChannelID", 300L);
        params.put("itemId", 501L);
        params.put("materialId", 601L);
        params.put("unitId", 51L);
        params.put("baseUnitID", 51L);
        params.put("unitQty", BigDecimal.valueOf(qty));
        params.put("baseUnitQty", BigDecimal.valueOf(qty));
        params.put("adminDivisionId", 13L);
        // A null date stays null instead of being parsed, so the result is matched on stock alone;
        // a date is parsed by DynamicObject.toDate and lets an over-sale policy compete.
        params.put("deliveryDate", deliveryDate == null ? null : DynamicObject.toDate(deliveryDate));
        return params;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> data(Map<String, Object> result) {
        // Unwraps deliveryData.data without checks, so it only works on a successful result that
        // carries a deliveryData map.
        return (List<JSONObject>) ((Map<String, Object>) result.get("deliveryData")).get("data");
    }

    @Test
    void deliveryIsSharedOverTheRankedWarehousesWithStock() {
        // Asking 6: warehouse 1008 ranks first but holds only 4, so the other 2 come from 1002,
        // the next ranked warehouse with stock. Warehouse 1001, ranked between them, adds no row.
        Map<String, Object> result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(6, null), false);
        assertEquals(Boolean.TRUE, result.get("isSuccess"));
        List<JSONObject> data = data(result);
        assertEquals(Arrays.asList(1008L, 1002L), data.stream().map(x -> x.getLong("warehouseid")).collect(Collectors.toList()));
        // availableqty is what each row takes (4, then 2), not the warehouse's whole balance of 10
        // for 1002. compareTo ignores scale.
        assertEquals(0, BigDecimal.valueOf(4).compareTo(data.get(0).getBigDecimal("availableqty")));
        assertEquals(0, BigDecimal.valueOf(2).compareTo(data.get(1).getBigDecimal("availableqty")));
    }

    @Test
    void withoutEnoughStockOrWithoutRulesThereIsNoDelivery() {
        // 20 is more than the 4 plus 10 held by the ranked warehouses, so the result is the
        // short-stock error instead of data.
        Map<String, Object> result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(20, null), false);
        assertEquals("库存不足，请执行预订，或重新维护库存共享规则。", result.get("errorMsg"));
        Map<String, Object> params = params(1, null);
        // Org 999 has no sharing rules, which gives the no-rules message even for a quantity of 1.
        params.put("saleOrgId", 999L);
        assertEquals("商品为配送，请先维护库存共享规则。", SaleOrderDeliveryInfoHelper.getDeliveryInfo(params, false).get("errorMsg"));
        // a stock org and warehouse given keep only their rules
        params = params(1, null);
        params.put("stockOrgId", 200L);
        params.put("warehouseId", 1002L);
        // With stock org 200 and warehouse 1002 given, warehouse 1008 is filtered out even though
        // it normally ranks first and holds enough for 1.
        assertEquals(1002L, data(SaleOrderDeliveryInfoHelper.getDeliveryInfo(params, false)).get(0).getLongValue("warehouseid"));
    }

    @Test
    void anOverSalePolicyArrivingInTimeComesBeforeStockExceptForGifts() {
        // The requested date is later than policy row 4011's expected arrival and 4 is within its
        // 5, so the result is flagged as a negative sale and names the policy row.
        Map<String, Object> result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(4, "2024-06-01"), false);
        Map<?, ?> deliveryData = (Map<?, ?>) result.get("deliveryData");
        assertEquals(Boolean.TRUE, deliveryData.get("isnegativesell"));
        assertEquals(4011L, deliveryData.get("oversalepolicyentryid"));
        // The same request with the last argument true is not sold on the policy, which the test
        // name ties to gifts.
        result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(4, "2024-06-01"), true);
        assertEquals(Boolean.FALSE, ((Map<?, ?>) result.get("deliveryData")).get("isnegativesell"));
        // arriving too late: stock first
        result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(4, "2024-05-01"), false);
        assertEquals(1008L, data(result).get(0).getLongValue("warehouseid"));
    }

    @Test
    void shortStockNamesAPolicyThatArrivesTooLate() {
        // Deleting balance row 42 leaves too little stock for 5. The date is before the policy's
        // arrival, so the policy can't be used either and the call fails with a message about the
        // expected arrival date.
        DataStore.delete("im_inv_realbalance", 42L);
        Map<String, Object> result = SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(5, "2024-05-01"), false);
        assertEquals(Boolean.FALSE, result.get("isSuccess"));
        // The full error message is also passed as the assertion message, so a failure shows what
        // actually came back.
        assertTrue(result.get("errorMsg").toString().startsWith("商品 TV 存在预计到货日期为"), result.get("errorMsg").toString());
    }

    @Test
    void eachLineIsMatchedExactlyOnItsOwnRule() {
        // Each line asks 4 from its own warehouse: 1008 holds exactly 4 and is met, 1001 falls
        // short, and 1009 has no rule for stock org 200 and mode 801.
        List<Map<String, Object>> lines = Arrays.asList(line(1, 1008L), line(2, 1001L), line(3, 1009L));
        List<Map<String, Object>> results = SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(lines);
        assertEquals("商品库存满足。", results.get(0).get("message"));
        assertEquals("商品库存不足。", results.get(1).get("message"));
        assertEquals("商品为配送，请先维护库存共享规则。", results.get(2).get("message"));
        // item 502 has no over-sale policy of its own: the policy of item 501 in the batch is not its
        lines = Arrays.asList(line(1, 1001L), line(2, 1005L));
        lines.get(1).put("itemId", 502L);
        lines.forEach(x -> x.put("deliveryDate", DynamicObject.toDate("2024-06-01")));
        results = SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(lines);
        assertEquals("商品使用负卖政策匹配。", results.get(0).get("message"));
        assertEquals("商品库存不足。", results.get(1).get("message"));
        // a line without a delivery date is matched on stock alone
        lines = Arrays.asList(line(1, 1008L), line(2, 1001L));
        lines.get(0).put("deliveryDate", null);
        lines.get(1).put("deliveryDate", DynamicObject.toDate("2024-06-01"));
        results = SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(lines);
        // The null-date line is still met by stock, while the dated line in the same batch is
        // matched by the policy. The date is judged per line, not per batch.
        assertEquals("商品库存满足。", results.get(0).get("message"));
        assertEquals("商品使用负卖政策匹配。", results.get(1).get("message"));
    }

    @Test
    void stockIsCheckedInTheBaseUnit() {
        // one box (unit 52) of 4, then of 6 pieces, from warehouse 1008, which holds 4 pieces
        Map<String, Object> box = line(1, 1008L);
        box.put("unitId", 52L);
        // unitQty becomes 1 box while baseUnitQty stays 4 from line(), so the check passes only
        // because it reads the base quantity. Raising baseUnitQty to 6 with unitQty unchanged then
        // makes it fail.
        box.put("unitQty", BigDecimal.ONE);
        assertEquals("商品库存满足。", SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(Arrays.asList(box)).get(0).get("message"));
        box.put("baseUnitQty", BigDecimal.valueOf(6));
        assertEquals("商品库存不足。", SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(Arrays.asList(box)).get(0).get("message"));
    }

    /**
     * Each line asks 4 and defaults to a date before the policy's arrival, so it matches on stock
     * unless a test changes the date. Stock org 200 and mode 801 make it match exactly one rule.
     */
    private static Map<String, Object> line(int seq, long warehouse) {
        Map<String, Object> line = params(4, "2024-05-01");
        line.put("seq", seq);
        line.put("stockOrgId", 200L);
        line.put("warehouseId", warehouse);
        line.put("distributionModeId", 801L);
        return line;
    }

    @Test
    void theStockFoundBecomesTheDeliveryRowsOfTheLine() {
        DynamicObject order = DataStore.find("ocpos_saleorder", 2001L);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        Object data = data(SaleOrderDeliveryInfoHelper.getDeliveryInfo(params(6, null), false));
        // The two data rows (4 from 1008, 2 from 1002) become two delivery rows, with seq numbered
        // from 1 in data order.
        SaleOrderDeliveryInfoHelper.fillDeliveryDataAboutStock(new FormView(new DataModel(order)), line, line, data);
        DynamicObjectCollection rows = line.getDynamicObjectCollection("salesorderdelivery");
        assertEquals(2, rows.size());
        assertEquals(1002L, rows.get(1).getLong("erpstockid_id"));
        assertEquals(0, BigDecimal.valueOf(2).compareTo(rows.get(1).getBigDecimal("deliversaleqty")));
        assertEquals(2, rows.get(1).getInt("seq"));
    }

    @Test
    void onlyRowsToDeliverAreTiedToTheOrder() {
        DynamicObject order = DataStore.find("ocpos_saleorder", 2001L);
        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery");
        // billid is cleared so the test can see it set again. The added row has its own id and the
        // given delivery mode; the test expects that row to keep billid 0.
        rows.get(0).set("billid", 0L);
        DynamicObject vendorSold = rows.addNew();
        vendorSold.set("id", 2103L);
        vendorSold.set("deliverymode", 1098521642067513344L);
        SaleOrderDeliveryInfoHelper.setDeliveryBillId(order, "ocpos_saleorder");
        assertEquals(2001L, rows.get(0).getLong("billid"));
        // originalentryid gets 2101, the id of the row itself.
        assertEquals(2101L, rows.get(0).getLong("originalentryid"));
        assertEquals(0L, vendorSold.getLong("billid"));
    }
}
