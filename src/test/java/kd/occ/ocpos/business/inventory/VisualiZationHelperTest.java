/*
 * Tests how delivery status, signing and returned logistics spread from delivery rows to sale
 * orders, retail bills and delivery orders. Every update is keyed by delivery row ids. Fixtures
 * come from two JSON files before each test. The order helpers re-find the stored orders each
 * time, so assertions see what the updates saved, not an object held in memory. Headers are
 * expected to follow only when all their relevant rows have changed.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Order SO1 (status C) has one goods line (4 to return) with delivery row 2101, waiting for
 * delivery, shipped by the audited delivery order 5001 (logistics row SF1).
 */
class VisualiZationHelperTest extends StoreTest {

    /**
     * A delivery-status id present in the loaded data, used only as given.
     */
    private static final long SIGNED = 1026079657449208832L;

    /**
     * The one delivery row of the order that most updates target.
     */
    private static final List<Object> ROW = Collections.singletonList(2101L);

    @BeforeEach
    void loadOrders() {
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    private static DynamicObject status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ococic_deliverstatus");
    }

    private static DynamicObject order() {
        return DataStore.find("ocpos_saleorder", 2001L);
    }

    private static DynamicObject deliveryOrder() {
        return DataStore.find("ocococ_deliveryorder", 5001L);
    }

    @Test
    void aDeliveryStatusOnAllRowsOfAnOrderBecomesItsStatus() {
        // The order's only delivery row now carries the status, so the header status moves to D.
        VisualiZationHelper.updataSaleOrderValue("ocpos_saleorder", ROW, "deliverystatus", status(SIGNED));
        DynamicObject row = order().getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
        assertEquals(SIGNED, row.getLong("deliverystatus_id"));
        assertEquals("D", order().getString("orderstatus"));
    }

    @Test
    void linesWithoutDeliveryRowsDoNotHoldBackTheOrderStatus() {
        DynamicObject order = order();
        // The added goods line has no delivery rows, yet the header still reaches D after the
        // update.
        order.getDynamicObjectCollection("goodsentryentity").addNew();
        DataStore.save(order);
        VisualiZationHelper.updataSaleOrderValue("ocpos_saleorder", ROW, "deliverystatus", status(SIGNED));
        assertEquals("D", order().getString("orderstatus"));
        DataStore.loadJson("""
                {"ocococ_retailbill": [{"id": 7001, "orderstatus": "C", "entryentity": [{"id": 7011},
                    {"id": 7012, "ribilldelivery": [{"id": 7021, "srcdeliveryentryid": 2101}]}]}]}""");
        // Built in memory with only an id set. Of bill 7001's lines, only 7012 has a delivery row,
        // the one pointing at 2101, and the header still reaches D.
        DynamicObject outbound = BusinessDataServiceHelper.newDynamicObject("ococic_deliverstatus");
        outbound.set("id", 1078251594119816192L);
        VisualiZationHelper.updataRetailOrderStatus(ROW, "deliverystatus", outbound);
        assertEquals("D", DataStore.find("ocococ_retailbill", 7001L).getString("orderstatus"));
    }

    @Test
    void onlyTheGivenRowsOfADeliveryOrderChangeAndItsHeaderFollowsThem() {
        DynamicObject order = deliveryOrder();
        // A second row pointing at 2199 gives the header a row that ROW does not cover.
        order.getDynamicObjectCollection("entryentity").addNew().set("corebillentryid", 2199L);
        DataStore.save(order);
        VisualiZationHelper.updataSignStatus(ROW, "D");
        VisualiZationHelper.updataDeliveryOrderStatus(ROW, status(SIGNED));
        order = deliveryOrder();
        assertEquals("D", order.getDynamicObjectCollection("entryentity").get(0).getString("signstatus"));
        assertEquals("", order.getDynamicObjectCollection("entryentity").get(1).getString("signstatus"));
        // While row 2199 is unsigned, the header sign status stays empty, the logistics row stays
        // B and the header delivery status stays unset.
        assertEquals("", order.getString("signallstatus"));
        assertEquals("B", order.getDynamicObjectCollection("logisticsinfo").get(0).getString("lsc_signstatus"));
        assertEquals(0L, order.getLong("deliveryallstatus_id"));
        // Once 2199 also gets the sign status and the delivery status, the header takes both.
        VisualiZationHelper.updataSignStatus(List.of(2199L), "D");
        VisualiZationHelper.updataDeliveryOrderStatus(List.of(2199L), status(SIGNED));
        assertEquals("D", deliveryOrder().getString("signallstatus"));
        assertEquals(SIGNED, deliveryOrder().getLong("deliveryallstatus_id"));
    }

    @Test
    void signingADeliveryOrderSignsItsRowsAndLogistics() {
        // With a single row, signing it signs the header and the logistics row too, and stamps a
        // receiving date.
        VisualiZationHelper.updataSignStatus(ROW, "D");
        DynamicObject order = deliveryOrder();
        assertEquals("D", order.getString("signallstatus"));
        assertEquals("D", order.getDynamicObjectCollection("entryentity").get(0).getString("signstatus"));
        assertEquals("D", order.getDynamicObjectCollection("logisticsinfo").get(0).getString("lsc_signstatus"));
        assertNotNull(order.getDynamicObjectCollection("logisticsinfo").get(0).getDate("receivingdate"));
        VisualiZationHelper.updataDeliveryOrderStatus(ROW, status(SIGNED));
        assertEquals(SIGNED, deliveryOrder().getLong("deliveryallstatus_id"));
    }

    @Test
    void returnedLogisticsReplaceTheDeliveryOrdersLogistics() {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("ocococ_logisticsreturn");
        data.set("logisticsbill", "SF9");
        data.set("driver", "Zhao");
        // The logistics collection still has one entry afterwards, now with the returned bill
        // number, and its sign status is B.
        VisualiZationHelper.updataReturnDataToDeliveryOrder(ROW, data);
        assertEquals(1, deliveryOrder().getDynamicObjectCollection("logisticsinfo").size());
        DynamicObject logistics = deliveryOrder().getDynamicObjectCollection("logisticsinfo").get(0);
        assertEquals("SF9", logistics.getString("logisticsbill"));
        assertEquals("B", logistics.getString("lsc_signstatus"));
    }

    @Test
    void rowsOfADeliveryOrderCountOnlyWhileTheirLineHasSomethingToReturn() {
        // The order line still has 4 to return, so its delivery row is listed; setting mustretqty
        // to zero drops it.
        assertEquals(ROW, VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder", ROW));
        DynamicObject order = order();
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("mustretqty", java.math.BigDecimal.ZERO);
        DataStore.save(order);
        assertTrue(VisualiZationHelper.getAllSubEntryIdFormSingle("ocpos_saleorder", ROW).isEmpty());
    }

    @Test
    void aSelectionIsCheckedForADeliveryStatus() {
        ListSelectedRow selected = new ListSelectedRow(2001L);
        selected.setSubEntryPrimaryKeyValue(2101L);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(selected);
        // The fixture row holds the first id, so the check matches it and not SIGNED.
        assertTrue(VisualiZationHelper.checkOrderDelivery(rows, "ocpos_saleorder", "1026065142993238016"));
        assertFalse(VisualiZationHelper.checkOrderDelivery(rows, "ocpos_saleorder", String.valueOf(SIGNED)));
    }
}
