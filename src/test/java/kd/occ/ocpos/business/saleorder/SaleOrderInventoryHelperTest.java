/*
 * Tests SaleOrderInventoryHelper's stock handling for POS sale orders. It covers choosing a
 * delivery warehouse for a goods line from distribution rules and stock, filling a line's default
 * delivery row, reserving and removing stock per delivery row, and occupying and releasing
 * over-sale policies. Stock and order fixtures, described in the class comment, are reloaded
 * before every test. Calls that take a FormView get one built over a DataModel of the order, and
 * the test reads their edits straight from that order object. Reservation and over-sale calls save
 * their work and report a JSONObject with success and errormsg, so those results are checked by
 * reloading the order or the record tables.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Order SO1 (2001) of org 100, store 300 delivers 4 of material 601 from warehouse 1002 (row 2101,
 * tied to the order); order SO2 (2002) has reserved 5 of the 10 there (balance 42, lot L2).
 * Warehouse 1009 holds 3 (lot L3) and 5 (lot L4). Org 100 reserves stock. Line 2011 of SO1 sells
 * ahead of stock on over-sale policy row 4011, which allows 5. SO1 goes to county 13, where the
 * rules of QueryDistributionRulesHelperTest rank warehouse 1008 (4 in stock) first. Store 300
 * delivers from its channel warehouse 901 (ERP stock org 200, warehouse 1002 at location 1101).
 */
class SaleOrderInventoryHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        // Stock is loaded before orders, and every test starts again from these fixtures.
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    private static DynamicObject order(long id) {
        // Reads the stored order directly, so calling it after a saving helper shows the persisted
        // result.
        return DataStore.find("ocpos_saleorder", id);
    }

    private static DynamicObjectCollection rows(DynamicObject order) {
        // Returns the delivery rows of the order's first goods line, the only line these tests
        // look at.
        return order.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery");
    }

    private static DynamicObject[] reservations(long orderId) {
        // Finds reservation records by bill_id, giving the number of reservations made for an
        // order.
        return BusinessDataServiceHelper.load("msmod_reserve_record", "id", new QFilter("bill_id", "=", orderId).toArray());
    }

    private static FormView view(DynamicObject order) {
        // Helper edits made through this view appear on the passed order, which the tests inspect
        // afterwards.
        return new FormView(new DataModel(order));
    }

    private static DynamicObject goods() {
        return BusinessDataServiceHelper.loadSingle(501L, "ocdbd_iteminfo");
    }

    /** SO1 with its line selling qty. */
    private static DynamicObject selling(long qty) {
        DynamicObject order = order(2001L);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        // District "13" is the county whose distribution rules rank warehouse 1008 first, and a
        // delivery row needs an address before it can be routed.
        line.getDynamicObjectCollection("salesorderdelivery").get(0).set("districtid", "13");
        line.getDynamicObjectCollection("salesorderdelivery").get(0).set("address", "addr");
        // saleqty and baseunitqty are set to the same value, since the stock check compares the
        // base quantity with what a warehouse holds.
        line.set("saleqty", BigDecimal.valueOf(qty));
        line.set("baseunitqty", BigDecimal.valueOf(qty));
        return order;
    }

    // --- stock of a goods line

    @Test
    void aGoodsLineIsDeliveredFromTheFirstRankedWarehouseWithStock() {
        DynamicObject order = selling(4);
        SaleOrderInventoryHelper.saleOrderInventoryAvaiable(view(order), goods(), 0);
        DynamicObject row = rows(order).get(0);
        // Warehouse 1008 holds 4, exactly the quantity sold, so the first-ranked warehouse is
        // taken. The row also gets stock org 200, channel warehouse 901 and delivery mode 801.
        assertEquals(1008L, row.getLong("erpstockid_id"));
        assertEquals(200L, row.getLong("inventoryorgid_id"));
        assertEquals(901L, row.getLong("deliverstockid_id"));
        assertEquals(801L, row.getDynamicObject("deliverymode").getLong("id"));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(row.getBigDecimal("deliversaleqty")));
    }

    @Test
    void shortStockOrNoRuleStopsTheLineWithATip() {
        // 20 is more than any ranked warehouse holds.
        DynamicObject order = selling(20);
        FormView view = view(order);
        SaleOrderInventoryHelper.saleOrderInventoryAvaiable(view, goods(), 0);
        // The short-stock tip is shown, the line's quantity falls back to 1, and the row is left
        // without an ERP warehouse.
        assertEquals("该商品TV门店库存不足，请选择预订、或查询中心仓是否有库存", view.getTipNotifications().get(0));
        assertEquals(0, BigDecimal.ONE.compareTo(order.getDynamicObjectCollection("goodsentryentity").get(0).getBigDecimal("saleqty")));
        assertNull(rows(order).get(0).getDynamicObject("erpstockid"));

        order = selling(1);
        // Under org 200 no stock-sharing rule applies, so a different tip is shown and the row
        // keeps its fixture warehouse 1002.
        order.set("bizorgid", 200L);
        view = view(order);
        SaleOrderInventoryHelper.saleOrderInventoryAvaiable(view, goods(), 0);
        assertEquals("该商品TV为配送，普通商品，请先维护库存共享规则", view.getTipNotifications().get(0));
        assertEquals(1002L, rows(order).get(0).getLong("erpstockid_id"));
    }

    @Test
    void aDeliveryRowIsQueriedUnlessItsLineIsBooked() {
        DynamicObject order = selling(4);
        // A booked line is skipped and keeps warehouse 1002; once unbooked, its row is routed to
        // 1008 like the line-level query.
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("isbook", true);
        SaleOrderInventoryHelper.deliveryInventory(view(order), 0, 0);
        assertEquals(1002L, rows(order).get(0).getLong("erpstockid_id"));
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("isbook", false);
        SaleOrderInventoryHelper.deliveryInventory(view(order), 0, 0);
        assertEquals(1008L, rows(order).get(0).getLong("erpstockid_id"));
        // the row's address is completed from its division
        assertEquals("PCDaddr", rows(order).get(0).getString("fulladdress"));
    }

    @Test
    void aDeliveredGoodsLineGetsOneDefaultDeliveryRow() {
        DynamicObject order = order(2001L);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        // A goods item that is delivered gets the distribution mode and channel warehouse 901 on
        // its line. It also gets exactly one delivery row with the same mode and warehouse and a
        // quantity of 1.
        SaleOrderInventoryHelper.setDefaultDeliveryInfo(view(order), line, goods(), 0);
        assertEquals(926596971228197888L, line.getLong("distributionmode_id"));
        assertEquals(901L, line.getLong("stockid_id"));
        DynamicObjectCollection rows = rows(order);
        assertEquals(1, rows.size());
        assertEquals(926596971228197888L, rows.get(0).getDynamicObject("deliverymode").getLong("id"));
        assertEquals(901L, rows.get(0).getDynamicObject("deliverstockid").getLong("id"));
        assertEquals(0, BigDecimal.ONE.compareTo(rows.get(0).getBigDecimal("deliversaleqty")));
    }

    @Test
    void aPickedUpGoodsLineTakesTheStoresErpWarehouse() {
        DynamicObject order = order(2001L);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        DynamicObject goods = goods();
        // When the goods is not delivered, the line takes the store channel warehouse's ERP stock
        // org 200, warehouse 1002 and location 1101.
        goods.set("isdelivery", false);
        SaleOrderInventoryHelper.setDefaultDeliveryInfo(view(order), line, goods, 0);
        assertEquals(200L, line.getLong("inventoryorg_id"));
        assertEquals(1002L, line.getLong("erpstock_id"));
        assertEquals(1101L, line.getDynamicObject("erpstockposition").getLong("id"));

        // With channel warehouse 901 deleted, a freshly loaded order gets the missing-warehouse
        // tip instead.
        DataStore.delete("ococic_warehouse", 901L);
        order = order(2001L);
        FormView view = view(order);
        SaleOrderInventoryHelper.setDefaultDeliveryInfo(view, order.getDynamicObjectCollection("goodsentryentity").get(0), goods, 0);
        assertEquals("渠道store默认发货仓库不存在,请先维护渠道默认发货仓库", view.getTipNotifications().get(0));
    }

    // --- reservations

    @Test
    void anOrderReservesStockForItsDeliveryRows() {
        // SO2 already holds 5 of the 10 in warehouse 1002, so the 4 needed here fit. The row is
        // reserved on balance 42, lot L2, and exactly one record is written.
        JSONObject result = SaleOrderInventoryHelper.reserveOccupancy(order(2001L));
        assertEquals(Boolean.TRUE, result.get("success"), result.getString("errormsg"));
        DynamicObject row = rows(order(2001L)).get(0);
        assertTrue(row.getBoolean("deliveryisreserve"));
        assertEquals(42L, row.getLong("invid"));
        assertEquals("L2", row.getString("deliverylotnum"));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(row.getBigDecimal("deliveryreserveqty")));
        assertEquals(1, reservations(2001L).length);
    }

    @Test
    void onlyRowsTiedToTheOrderAreReserved() {
        DynamicObject order = order(2001L);
        // This extra row is not tied to the order, so reserveOccupancy leaves it unreserved even
        // though warehouse 1009 has stock. The record count stays at one.
        DynamicObject untied = rows(order).addNew();
        untied.set("deliverymaterial", 601L);
        untied.set("inventoryorgid", 200L);
        untied.set("erpstockid", 1009L);
        untied.set("deliverybaseunitqty", BigDecimal.ONE);
        untied.set("deliversaleqty", BigDecimal.ONE);
        DataStore.save(order);
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.reserveOccupancy(order(2001L)).get("success"));
        assertTrue(rows(order(2001L)).get(0).getBoolean("deliveryisreserve"));
        assertFalse(rows(order(2001L)).get(1).getBoolean("deliveryisreserve"));
        assertEquals(1, reservations(2001L).length);
    }

    @Test
    void aRowReservedOnSeveralLotsIsSplitByLot() {
        DynamicObject order = order(2001L);
        // Moving the row to warehouse 1009 and asking for 6 exceeds lot L3's 3, so the rest comes
        // from lot L4.
        rows(order).get(0).set("erpstockid", 1009L);
        rows(order).get(0).set("deliverybaseunitqty", BigDecimal.valueOf(6));
        rows(order).get(0).set("deliversaleqty", BigDecimal.valueOf(6));
        DataStore.save(order);
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.reserveOccupancy(order(2001L)).get("success"));
        DynamicObjectCollection rows = rows(order(2001L));
        // The row is split into one row per lot: 3 from L3 and 3 from L4. The added second row is
        // reserved too.
        assertEquals(2, rows.size());
        assertEquals("L3", rows.get(0).getString("deliverylotnum"));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(rows.get(0).getBigDecimal("deliversaleqty")));
        assertEquals("L4", rows.get(1).getString("deliverylotnum"));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(rows.get(1).getBigDecimal("deliversaleqty")));
        assertTrue(rows.get(1).getBoolean("deliveryisreserve"));
    }

    @Test
    void notEnoughStockReservesNothing() {
        DynamicObject order = order(2001L);
        // Asking for 6 in warehouse 1002 fails as a whole.
        rows(order).get(0).set("deliverybaseunitqty", BigDecimal.valueOf(6));
        DataStore.save(order);
        JSONObject result = SaleOrderInventoryHelper.reserveOccupancy(order(2001L));
        assertEquals(Boolean.FALSE, result.get("success"));
        // 5 left after SO2's reservation
        assertTrue(result.getString("errormsg").startsWith("单号SO1预留异常, 原因：预留失败"), result.getString("errormsg"));
        // No row is flagged and no record remains, so a failed reservation leaves nothing partly
        // reserved.
        assertFalse(rows(order(2001L)).get(0).getBoolean("deliveryisreserve"));
        assertEquals(0, reservations(2001L).length);
    }

    @Test
    void storeBillsReservedRowsAndOrgsWithoutReservationAreLeftAlone() {
        DynamicObject store = order(2001L);
        // Bill type 1004 marks a store bill, which needs no release; the same holds for an order
        // under org 200, which does not reserve, and for SO2, whose row is already reserved.
        store.set("basebilltype", 1004L);
        assertFalse(SaleOrderInventoryHelper.isCallReleaseOccupancy(store));
        DynamicObject otherOrg = order(2001L);
        otherOrg.set("bizorgid", 200L);
        assertFalse(SaleOrderInventoryHelper.isCallReleaseOccupancy(otherOrg));
        assertFalse(SaleOrderInventoryHelper.isCallReleaseOccupancy(order(2002L)));
        // Reserving a store bill reports success but writes no reservation record.
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.reserveOccupancy(store).get("success"));
        assertEquals(0, reservations(2001L).length);
    }

    @Test
    void removingReservationsFreesTheStockAndClearsTheRows() {
        // Removing SO2's reservation deletes record 3001 and returns the 5 it held. The row loses
        // its reserved flag, quantity and lot number.
        JSONObject result = SaleOrderInventoryHelper.reserveRemove(order(2002L));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertNull(DataStore.find("msmod_reserve_record", 3001L));
        DynamicObject row = rows(order(2002L)).get(0);
        assertFalse(row.getBoolean("deliveryisreserve"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("deliveryreserveqty")));
        assertEquals("", row.getString("deliverylotnum"));
    }

    // --- over-sale policies

    @Test
    void linesOnAnOverSalePolicyOccupyItAndReleaseIt() {
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.overSaleOccupancy(order(2001L)).get("success"));
        DynamicObject[] occupied = BusinessDataServiceHelper.load("ococic_oversaleoccupy", "id", null);
        assertEquals(1, occupied.length);
        assertEquals(0, BigDecimal.valueOf(4).compareTo(occupied[0].getBigDecimal("baseqty")));
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.overSaleRelease(order(2001L)).get("success"));
        assertEquals(0, BusinessDataServiceHelper.load("ococic_oversaleoccupy", "id", null).length);
    }

    @Test
    void anOverSaleBeyondThePolicyFails() {
        DynamicObject order = order(2001L);
        // 6 exceeds the 5 the policy allows, so occupancy fails with the order number in the
        // message. The change is made on this instance only and is not saved.
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("baseunitqty", BigDecimal.valueOf(6));
        JSONObject result = SaleOrderInventoryHelper.overSaleOccupancy(order);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(result.getString("errormsg").startsWith("单号SO1负卖占用失败，原因："));
        // The same oversized order marked as store bill 1004 is skipped, reporting success without
        // occupying anything.
        order.set("basebilltype", 1004L);
        assertEquals(Boolean.TRUE, SaleOrderInventoryHelper.overSaleOccupancy(order).get("success"));
        assertEquals(0, BusinessDataServiceHelper.load("ococic_oversaleoccupy", "id", null).length);
    }
}
