/*
 * Tests OlstoreInventoryHelper against the store, rules and stock described in the class comment.
 * Small builders turn an item id into each request shape the helper expects, always with material
 * id item id minus 300 and unit 3. The tests cover single lookups (serial flag, warehouse search,
 * district, sale org, delivery warehouse), the oversale policy check, order confirmation with the
 * occupy and reserve rows it writes, and the message builders that turn per-item flag maps into
 * text. confirm loads order.json itself, so order tests need no extra setup.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.olstore.NegativeSellResult;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

/**
 * Store 500 (org 100) keeps 5 of item 2301 (material 2001) in its warehouse 301. Rules send items
 * 2301, 2302 and 2303 to district 900 from warehouse 302 (mode 801), which holds 5 of item 2302;
 * policy 98 lets 10 of item 2303 be oversold there. Item 2304 has no rule. Org 100 reserves stock;
 * for orders it is also a company with default stock type 65 and a default customer (order.json).
 */
class OlstoreInventoryHelperTest extends StoreTest {

    /**
     * Key order read by flags(text): character i of the text sets FLAGS[i], so the text may be at
     * most five characters long.
     */
    private static final String[] FLAGS = {"hasImmediateInvInBranch", "hasDefaultAddress", "hasShareInvRule",
            "hasOverSaleInv", "hasImmediateInvInWarehouse"};

    /**
     * Loads the members and stock fixtures before every test, so each test starts from the data
     * the class comment describes.
     */
    @BeforeEach
    void loadStock() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
    }

    /** Item id, materielid (item - 300), unitid, baseunitid and auxptyid of an item in unit 3. */
    private static JSONObject item(long itemId) {
        JSONObject item = new JSONObject();
        item.put("itemid", itemId);
        // Follows the fixture's numbering, where item 2301 belongs to material 2001.
        item.put("materielid", itemId - 300L);
        item.put("unitid", 3L);
        item.put("baseunitid", 3L);
        item.put("auxptyid", 0L);
        return item;
    }

    /** The flags Y/N in the order of FLAGS; "-" leaves one out. */
    private static HashMap<String, Object> flags(String text) {
        HashMap<String, Object> map = new HashMap<>();
        // For example "NYN--" gives hasImmediateInvInBranch false, hasDefaultAddress true and
        // hasShareInvRule false, and leaves the last two keys absent rather than false.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '-') {
                map.put(FLAGS[i], text.charAt(i) == 'Y');
            }
        }
        return map;
    }

    /** allItem's flags and those of items A and B. */
    private static Map<String, Object> multi(String allItem, String a, String b) {
        HashMap<String, Object> itemA = flags(a);
        itemA.put("itemName", "A");
        HashMap<String, Object> itemB = flags(b);
        itemB.put("itemName", "B");
        // Insertion order is kept, so iterating the map yields allItem, then A, then B; this
        // matches the order of the names in the expected multi-item messages.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("allItem", flags(allItem));
        map.put("a", itemA);
        map.put("b", itemB);
        return map;
    }

    private static NegativeSellResult oversale(long itemId, int qty) {
        // Asks for store 500 and district 900 with null as the fourth argument; the same qty fills
        // both quantity arguments, since unit and base unit are both 3.
        return OlstoreInventoryHelper.queryNegativeSellInventory(500L, itemId, 900L, null, itemId - 300L, 3L, 3L,
                new BigDecimal(qty), new BigDecimal(qty));
    }

    private static boolean deliverable(long... itemIds) {
        JSONArray products = new JSONArray();
        for (long itemId : itemIds) {
            products.add(item(itemId));
        }
        // Checks the product list for store 500 and district 900; with no ids the array is empty.
        return OlstoreInventoryHelper.deliveryInventoryCheckInItemDetail(500L, null, 900L, products);
    }

    private static Map<String, Object> orderLine(long itemId, int qty) {
        Map<String, Object> line = new HashMap<>();
        line.put("goodsid", itemId);
        line.put("materielid", itemId - 300L);
        line.put("unit", 3L);
        line.put("baseunit", 3L);
        line.put("qty", new BigDecimal(qty));
        line.put("retailprice", BigDecimal.TEN);
        line.put("discountprice", BigDecimal.TEN);
        // Every line ships from stock org 100 and warehouse 302, the rule warehouse for district
        // 900.
        line.put("stockOrgId", 100L);
        line.put("warehouseId", 302L);
        // Attaches the stored item record, read by the item id.
        line.put("goodsinfo", DataStore.find("ocdbd_iteminfo", itemId));
        return line;
    }

    /** Confirms an order of qty of each item. */
    private static Map<String, Object> confirm(int qty, long... itemIds) {
        // Loaded on every call, so a test may confirm more than once without its own setup.
        load("olstore/member/order.json");
        List<Map<String, Object>> lines = new ArrayList<>();
        for (long itemId : itemIds) {
            lines.add(orderLine(itemId, qty));
        }
        Map<String, Object> order = new HashMap<>();
        order.put("orgid", 100L);
        order.put("salebranchid", 500L);
        order.put("member", 1001L);
        order.put("districtid", 900L);
        order.put("itemList", lines);
        // Passes an empty second map and repeats district 900 as the last argument.
        return OlstoreInventoryHelper.queryConfirmOrderInventory(order, new HashMap<>(), 900L);
    }

    @Test
    void serialNumbersAreEnabledOnlyByTheMaterialsInventoryInfo() {
        // Only material 2001 gets an inventory info row, so 2002 has nothing to enable it and
        // reads false.
        save("bd_materialinventoryinfo", "masterid", 2001L, "enableserial", true);
        assertTrue(OlstoreInventoryHelper.getEnableSerial(2001L));
        assertFalse(OlstoreInventoryHelper.getEnableSerial(2002L));
    }

    @Test
    void inventoryParamFindsTheStockOfTheGivenWarehouse() {
        // Asks for 2 of item 2301 in warehouse 301, which holds 5, so the status is "1" and the
        // detail names 301.
        List<JSONObject> params = OlstoreInventoryHelper.buildInventoryParam(item(2301L), 100L, 500L, 100L, 301L, 0L,
                new BigDecimal(2));
        JSONObject result = OlstoreInventoryHelper.searchDistributionWarehouse(params).get(0);
        assertEquals("1", result.getString("invstatus"));
        assertEquals(301L, result.getJSONArray("invdetailinfolist").getJSONObject(0).getLongValue("warehouseid"));
    }

    @Test
    void deliveryParamsFindTheWarehouseServingTheDistrict() {
        // Item 2302 for district 900 is routed by its rule to warehouse 302, which holds 5, so one
        // unit finds it.
        Map<String, Object> params = OlstoreInventoryHelper.getDeliveryParams(item(2302L), 100L, 500L, 900L,
                BigDecimal.ONE, new Date(), 0L);
        JSONObject result = OlstoreInventoryHelper.searchDistributionWarehouse(
                Collections.singletonList(new JSONObject(params))).get(0);
        assertEquals("1", result.getString("invstatus"));
        assertEquals(302L, result.getJSONArray("invdetailinfolist").getJSONObject(0).getLongValue("warehouseid"));
    }

    @Test
    void divisionOfAPointOrOfTheDefaultStoreElseBeijing() {
        // A parseable point resolves to district 912; empty coordinates give 912 as well, and text
        // that is not a number falls to district 125.
        JSONObject division = OlstoreInventoryHelper.getDivisionIdByLatLng("22.54", "113.94");
        assertEquals("广东省深圳市南山区", division.getString("address"));
        assertEquals(912L, division.getLongValue("districtId"));
        assertEquals(912L, OlstoreInventoryHelper.getDivisionIdByLatLng("", "").getLongValue("districtId"));
        division = OlstoreInventoryHelper.getDivisionIdByLatLng("北纬", "东经");
        assertEquals("北京市东城区", division.getString("address"));
        assertEquals(125L, division.getLongValue("districtId"));
    }

    @Test
    void inventoryOfTheDistrictIsFoundThroughTheChannelsSaleOrg() {
        // Store 500's sale org is 100, and through it the district 900 lookup for item 2302
        // returns 1.
        assertEquals(1L, OlstoreInventoryHelper.queryInventory(item(2302L), 500L, 900L));
    }

    @Test
    void deliveryWarehouseOfTheChannelMustBeAuditedAndEnabled() {
        // Channel 500's delivery warehouse record 91 points at ERP warehouse 301; once its enable
        // field is "0" the lookup returns null.
        assertEquals(301L, OlstoreInventoryHelper.getIdsFromOcocicWareHouse(500L).getLong("erpwarehouseid_id"));
        DynamicObject warehouse = DataStore.find("ococic_warehouse", 91L);
        warehouse.set("enable", "0");
        DataStore.save(warehouse);
        assertNull(OlstoreInventoryHelper.getIdsFromOcocicWareHouse(500L));
    }

    @Test
    void oversaleNeedsARuleAndAPolicyCoveringTheQuantity() {
        // Policy 98 allows 10: qty 10 passes and returns the policy; 11 fails but still returns
        // that one policy; 2302 has a rule but no policy; 2304 has no rule and returns no data at
        // all.
        NegativeSellResult result = oversale(2303L, 10);
        assertTrue(result.getStatus());
        assertEquals(98L, result.getDatas().get(0).getLongValue("id"));
        assertFalse(oversale(2303L, 11).getStatus());
        assertEquals(1, oversale(2303L, 11).getDatas().size());
        assertFalse(oversale(2302L, 1).getStatus());
        assertFalse(oversale(2304L, 1).getStatus());
        assertNull(oversale(2304L, 1).getDatas());
        // the reason goes out with the result as JSON
        assertEquals("商品为配送，请先维护库存共享规则。",
                JSON.parseObject(JSON.toJSONString(oversale(2304L, 1))).getString("errorMessage"));
    }

    @Test
    void saleOrgOfAChannelOrZero() {
        assertEquals(100L, OlstoreInventoryHelper.getSaleOrgIdByChannelId(500L));
        // Channel 501 has no sale org, so the lookup falls back to 0.
        assertEquals(0L, OlstoreInventoryHelper.getSaleOrgIdByChannelId(501L));
    }

    @Test
    void branchStockIsInTheChannelsOwnDeliveryWarehouse() {
        // Item 2301 has stock in warehouse 301, channel 500's own delivery warehouse; item 2302
        // has none there.
        assertTrue(OlstoreInventoryHelper.queryImmediateInvInBranch(100L, 500L, 2301L, 2001L, 3L, BigDecimal.ONE, 3L,
                BigDecimal.ONE, 0L, "A"));
        assertFalse(OlstoreInventoryHelper.queryImmediateInvInBranch(100L, 500L, 2302L, 2002L, 3L, BigDecimal.ONE, 3L,
                BigDecimal.ONE, 0L, "B"));
    }

    @Test
    void warehouseStockIsInAnyOfTheRulesWarehouses() {
        // The rules for 2302 in district 900 name warehouse 302, where its stock lies; with an
        // empty rule list no warehouse is searched and the result is false.
        List<JSONObject> rules = OlstoreInventoryHelper.getDistributionRules(500L, 2302L, 900L);
        assertTrue(OlstoreInventoryHelper.queryImmediateInvInWarehouse(100L, 500L, 2302L, 2002L, 3L, BigDecimal.ONE,
                3L, BigDecimal.ONE, 0L, "B", rules));
        assertFalse(OlstoreInventoryHelper.queryImmediateInvInWarehouse(100L, 500L, 2302L, 2002L, 3L, BigDecimal.ONE,
                3L, BigDecimal.ONE, 0L, "B", Collections.emptyList()));
    }

    @Test
    void confirmedOrderOccupiesTheOversaleAndReservesTheRest() {
        // With 2 of each, 2303, which has no stock, occupies oversale policy 98, while 2302 is
        // reserved against stock balance 97, giving one row in each table.
        Map<String, Object> result = confirm(2, 2303L, 2302L);
        assertEquals(Boolean.TRUE, result.get("success"));
        List<DynamicObject> occupied = DataStore.rows("ococic_oversaleoccupy");
        assertEquals(1, occupied.size());
        assertEquals(98L, occupied.get(0).getLong("policyid"));
        assertEquals(2303L, occupied.get(0).getLong("itemid"));
        List<DynamicObject> reserved = DataStore.rows("msmod_reserve_record");
        assertEquals(1, reserved.size());
        assertEquals(97L, reserved.get(0).getLong("bal_id"));
    }

    @Test
    void orderWithAnItemInStockNowhereIsNotSaved() {
        // Item 2304 has neither rule nor stock, so the whole order fails with an empty map, even
        // though 2302 alone could ship.
        assertTrue(confirm(2, 2302L, 2304L).isEmpty());
        // Order 92 of the data is the only one.
        assertEquals(1, DataStore.rows("ocpos_saleorder").size());
    }

    @Test
    void orderBeyondTheWarehouseStockIsNotSaved() {
        // 5 of item 2302 in warehouse 302, no policy
        assertTrue(confirm(8, 2302L).isEmpty());
        // 8 exceeds the 5 in warehouse 302 and fails; exactly 5 succeeds.
        assertEquals(Boolean.TRUE, confirm(5, 2302L).get("success"));
    }

    @Test
    void createOrderCheckSkipsPresentsAndGifts() {
        List<DynamicObject> lines = new ArrayList<>();
        for (long itemId : new long[]{2301L, 2302L}) {
            DynamicObject line = BusinessDataServiceHelper.newDynamicObject("ocpos_olscart");
            line.set("itemid", itemId);
            line.set("materielid", itemId - 300L);
            line.set("unitid", 3L);
            line.set("baseunitid", 4L);
            line.set("qty", BigDecimal.ONE);
            // Item 2302 becomes a gift line, which createInventoryVoByDyn drops, leaving the one
            // VO for 2301.
            line.set("isitemgift", itemId == 2302L);
            lines.add(line);
        }
        List<OlStoreInventoryVO> vos = OlstoreInventoryHelper.createInventoryVoByDyn("addcart", 500L, 1001L, lines);
        assertEquals(1, vos.size());
        // The VO keeps the cart line's base unit 4, not its unit 3.
        assertEquals(4L, vos.get(0).getBaseUnitId());
        Map<String, Object> result = OlstoreInventoryHelper.executeInventoryStrategy(vos);
        // Results are keyed by item id and aux property joined with "_", plus an "allItem" summary
        // entry.
        assertEquals(new HashSet<>(Arrays.asList("2301_0", "allItem")), result.keySet());
    }

    @Test
    void itemDetailIsDeliverableWhenAnyProductCanBeSentFromAWarehouse() {
        // An empty list counts as deliverable; 2304 alone does not; adding 2302 makes the list
        // pass, because one shippable item is enough; 2303 passes on its oversale policy alone.
        assertTrue(deliverable());
        assertFalse(deliverable(2304L));
        assertTrue(deliverable(2304L, 2302L));
        assertTrue(deliverable(2303L));
    }

    @Test
    void singleItemMessageTellsTheFirstMissingStep() {
        // Flags are checked in FLAGS order and the first false one picks the text; branch stock
        // gives "", and warehouse stock after a missing oversale ("NYYNY") gives null rather than
        // text.
        assertEquals("", OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("Y----")));
        assertEquals("没有库存，没有默认收货地址。", OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("NN---")));
        assertEquals("没有库存，没有库存共享规则。", OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("NYN--")));
        assertEquals("没有库存，是否预订？", OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("NYYYY")));
        assertEquals("没有库存，发货仓库没有即时库存。", OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("NYYNN")));
        assertNull(OlstoreInventoryHelper.parseMessageFromSingleInvMap(flags("NYYNY")));
    }

    @Test
    void multiItemMessageListsTheItemsOfTheFirstPassWithAny() {
        // allItem's flags pick the step; names of the items false at that step are prefixed, and
        // the multi-item texts lack the closing full stop.
        assertEquals("", OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("Y----", "N----", "N----")));
        assertEquals("A没有库存，没有默认收货地址。B没有库存，没有默认收货地址",
                OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("NN---", "N----", "N----")));
        assertEquals("B没有库存，没有库存共享规则",
                OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("NY---", "N-Y--", "N-N--")));
        assertEquals("A没有库存，发货仓库没有即时库存",
                OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("NY---", "N-YNN", "N-YYN")));
        assertEquals("B没有库存，是否预订",
                OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("NY---", "N-YNY", "N-YYN")));
        // With both items having warehouse stock and no oversale, the key name itself is returned
        // instead of a message.
        assertEquals("useImmediateInvInWarehouse",
                OlstoreInventoryHelper.parseMessageFromMultiInvMap(multi("NY---", "N-YNY", "N-YNY")));
    }

    @Test
    void itemDetailMessageClearsOnAnyItemWithStock() {
        // Any item with branch stock clears the message; otherwise allItem's address and rule
        // flags decide, and then any item with oversale or warehouse stock clears it again.
        assertEquals("", OlstoreInventoryHelper.parseMessageInItemDetail(multi("N----", "NYYNN", "Y----")));
        assertEquals("没有库存，没有默认收货地址。", OlstoreInventoryHelper.parseMessageInItemDetail(multi("NN---", "N----", "N----")));
        assertEquals("没有库存，没有库存共享规则。", OlstoreInventoryHelper.parseMessageInItemDetail(multi("NYN--", "N----", "N----")));
        assertEquals("", OlstoreInventoryHelper.parseMessageInItemDetail(multi("NYY--", "N--NN", "N--YN")));
        assertEquals("", OlstoreInventoryHelper.parseMessageInItemDetail(multi("NYY--", "N--NN", "N--NY")));
        assertEquals("没有库存，发货仓库没有即时库存。",
                OlstoreInventoryHelper.parseMessageInItemDetail(multi("NYY--", "N--NN", "N--NN")));
    }
}
