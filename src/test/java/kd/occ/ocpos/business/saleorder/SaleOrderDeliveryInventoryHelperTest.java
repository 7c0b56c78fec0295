/*
 * Tests SaleOrderDeliveryInventoryHelper.saleOrderInventoryAvaiable. It fills one delivery row of
 * order 2001's first goods line with warehouse, delivery mode and quantity taken from the ranked
 * stock, and adds rows when one warehouse can't cover the ask. asking() sets the line's base
 * quantity and the first row's ask, query() wraps the order in a FormView and runs the helper for
 * one row index, and rows() reads back the sub-entries the helper changed. Short-stock tips land
 * on the view.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Order SO1 (2001) goes to county 13, where the rules of QueryDistributionRulesHelperTest rank
 * warehouse 1008 of stock org 200 (4 in stock, mode 801) first; its line's delivery row 2101 asks
 * for the line's base quantity.
 */
class SaleOrderDeliveryInventoryHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    /** SO1 with its line asking qty. */
    private static DynamicObject asking(long qty) {
        // Tests change the returned object in place and hand that same object to query(), so the
        // helper works on these edits.
        DynamicObject order = DataStore.find("ocpos_saleorder", 2001L);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        line.set("baseunitqty", BigDecimal.valueOf(qty));
        // The line's base quantity and the first row's ask are set together, so a single row asks
        // for the whole line.
        line.getDynamicObjectCollection("salesorderdelivery").get(0).set("deliversaleqty", BigDecimal.valueOf(qty));
        return order;
    }

    private static DynamicObjectCollection rows(DynamicObject order) {
        return order.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery");
    }

    private static FormView query(DynamicObject order, int row) {
        FormView view = new FormView(new DataModel(order));
        // Item 501 is loaded as ocdbd_iteminfo, and the row index chooses which delivery row the
        // helper fills.
        SaleOrderDeliveryInventoryHelper.saleOrderInventoryAvaiable(view,
                BusinessDataServiceHelper.loadSingle(501L, "ocdbd_iteminfo"), 0, row);
        return view;
    }

    @Test
    void aDeliveryRowIsServedFromTheFirstRankedWarehouseWithStock() {
        DynamicObject order = asking(4);
        query(order, 0);
        DynamicObject row = rows(order).get(0);
        assertEquals(1008L, row.getLong("erpstockid_id"));
        assertEquals(801L, row.getDynamicObject("deliverymode").getLong("id"));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(row.getBigDecimal("deliversaleqty")));
    }

    @Test
    void aRowGetsWhatItAsksSpreadOverTheRankedWarehouses() {
        DynamicObject order = asking(4);
        // A row asking 2 of a line of 4 is given its own ask of 2, not the line's quantity.
        rows(order).get(0).set("deliversaleqty", BigDecimal.valueOf(2));
        query(order, 0);
        assertEquals(0, BigDecimal.valueOf(2).compareTo(rows(order).get(0).getBigDecimal("deliversaleqty")));
        // 6 asked: the 4 of warehouse 1008, then 2 of warehouse 1002
        order = asking(6);
        query(order, 0);
        assertEquals(0, BigDecimal.valueOf(4).compareTo(rows(order).get(0).getBigDecimal("deliversaleqty")));
        assertEquals(1002L, rows(order).get(1).getLong("erpstockid_id"));
        assertEquals(0, BigDecimal.valueOf(2).compareTo(rows(order).get(1).getBigDecimal("deliversaleqty")));
    }

    @Test
    void anotherRowOnTheSameWarehouseLeavesThisRowTheRest() {
        DynamicObject order = asking(4);
        DynamicObject first = rows(order).get(0);
        // The first row already takes 3 of warehouse 1008's 4 under mode 801. The second row,
        // asking 4, is left 4 − 3 = 1 from the same warehouse.
        first.set("erpstockid", 1008L);
        first.set("deliverymode", 801L);
        first.set("deliversaleqty", BigDecimal.valueOf(3));
        DynamicObject second = rows(order).addNew();
        second.set("delivergoodsid", 501L);
        second.set("deliversaleqty", BigDecimal.valueOf(4));
        query(order, 1);
        assertEquals(1008L, second.getLong("erpstockid_id"));
        assertEquals(0, BigDecimal.ONE.compareTo(second.getBigDecimal("deliversaleqty")));
    }

    @Test
    void shortStockTipsAndAsksForOne() {
        // 20 is more than the ranked warehouses hold, so a tip is raised on the view and the row
        // falls back to a quantity of one.
        DynamicObject order = asking(20);
        FormView view = query(order, 0);
        assertEquals("该商品TV门店库存不足，请选择预订、或查询中心仓是否有库存", view.getTipNotifications().get(0));
        assertEquals(0, BigDecimal.ONE.compareTo(rows(order).get(0).getBigDecimal("deliversaleqty")));
    }
}
