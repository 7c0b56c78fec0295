/*
 * Checks SnServiceHelper against the serial fixture that is loaded before every test. It covers
 * setting serial status, writing a move-track record from a sale-order delivery row, collecting
 * the serials an order locks, and stamping a serial on the retail and delivery-order rows traced
 * to a delivery row. The order helper builds a sale order in memory in which each goods line and
 * its one delivery row carry the same serial, so a test can later make the two levels differ.
 * Results are read back through DataStore rather than taken from return values.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Serial files 1-3 (SN001-SN003, status 0). Retail bill 700 and delivery order 710 trace rows to
 * the sale order delivery rows 50011 and 50012; 710's row for 50012 already has a serial.
 */
class SnServiceHelperTest extends StoreTest {

    /**
     * Runs before every test, so each test starts from the fixture's serial files, retail bill and
     * delivery order.
     */
    @BeforeEach
    void loadSerials() {
        load("saleorder/db/aftersale.json");
    }

    /**
     * Builds one goods line per serial, each with one delivery row for inventory org ORG_ID and
     * stock 195, and never saves the order. A 0 serial is stored as given, which lets the lock
     * test show how unset serials are treated.
     */
    private static DynamicObject order(long... serials) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        order.set("id", 500L);
        order.set("billno", "SO-500");
        order.set("billstatus", "C");
        order.set("customerid", 60L);
        for (long serial : serials) {
            DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").addNew();
            line.set("snmainfile", serial);
            DynamicObject row = line.getDynamicObjectCollection("salesorderdelivery").addNew();
            row.set("snmainfile", serial);
            row.set("inventoryorgid", ORG_ID);
            row.set("erpstockid", 195L);
        }
        return order;
    }

    @Test
    void filesGetTheStatus() {
        // Only files 1 and 3 change; file 2 keeps its fixture status 0.
        SnServiceHelper.updateSnStatus(Arrays.asList(1L, 3L), "1");
        assertEquals("1", DataStore.find("bd_snmainfile", 1L).getString("snstatus"));
        assertEquals("0", DataStore.find("bd_snmainfile", 2L).getString("snstatus"));
        assertEquals("1", DataStore.find("bd_snmainfile", 3L).getString("snstatus"));
        // An id with no serial file must not throw; the test passes as long as this call returns.
        SnServiceHelper.updateSnStatus(Arrays.asList(9L), "1");
    }

    @Test
    void aDeliveryRowsSerialIsTrackedWithItsBillAndStockPlace() {
        // A single-line order for serial 2, with bizdate set so that biztime can be checked.
        DynamicObject order = order(2L);
        order.set("bizdate", new Date(0L));
        DynamicObject row = order.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery").get(0);
        // buildParam combines the order header, supplier 33 and the delivery row into one
        // parameter. The asserts show that the header supplies the bill fields and the customer,
        // and the row supplies the serial, org and warehouse.
        SnServiceHelper.updateSnMoveTrack(Collections.singletonList(SnServiceHelper.buildParam(order, 33L, row)));

        DynamicObject track = DataStore.rows("bd_snmovetrack").get(0);
        assertEquals(500L, track.getLong("billid"));
        assertEquals("SO-500", track.getString("billno"));
        assertEquals("C", track.getString("billstatus"));
        assertEquals(new Date(0L), track.getDate("biztime"));
        assertEquals("ocpos_saleorder", track.getString("billtype"));
        assertEquals(60L, track.getLong("customer"));
        assertEquals(2L, track.getLong("snmainfile"));
        assertEquals(33L, track.getLong("supplier"));
        assertEquals(ORG_ID, track.getLong("org"));
        assertEquals(195L, track.getLong("warehouse"));
        // The delivery row sets no location, so the track row reads back 0.
        assertEquals(0L, track.getLong("location"));
    }

    @Test
    void noParamsTrackNothing() {
        SnServiceHelper.updateSnMoveTrack(Collections.emptyList());
        assertTrue(DataStore.rows("bd_snmovetrack").isEmpty());
        // Even an empty JSON parameter yields a track object, and its missing customer reads as 0.
        assertEquals(0L, SnServiceHelper.createSnMoveTrack(Collections.singletonList(new JSONObject())).get(0).getLong("customer"));
    }

    @Test
    void lockedSerialsAreTheDistinctSetOnesOfTheDeliveryRowsOrTheGoodsLines() {
        DynamicObject order = order(3L, 0L, 1L, 3L);
        assertEquals(Arrays.asList(3L, 1L), SnServiceHelper.getLockSnMainFileIdsFromDr(order));
        // Emptying the first line's delivery rows and moving the third goods line to serial 2
        // makes the two lookups disagree.
        order.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery").clear();
        order.getDynamicObjectCollection("goodsentryentity").get(2).set("snmainfile", 2L);
        // Only delivery rows count here. The first line now has none, which leaves 0, 1, 3 and so
        // 1, 3; the goods-line change to 2 is not seen.
        assertEquals(Arrays.asList(1L, 3L), SnServiceHelper.getLockSnMainFileIdsFromDr(order));
        // Only goods lines count here: 3, 0, 2, 3 gives 3 then 2. The first line still counts even
        // though it lost its delivery rows.
        assertEquals(Arrays.asList(3L, 2L), SnServiceHelper.getLockSnMainFileIdsFromSend(order));
    }

    @Test
    void aSupplySerialIsWrittenOnTheRowsTracedToTheDeliveryRow() {
        // Retail bill 700 and delivery order 710 trace rows to delivery row 50011; serial file 1
        // has number SN001.
        SnServiceHelper.updateDeliveryOrder(50011L, DataStore.find("bd_snmainfile", 1L));

        DynamicObjectCollection retailRows = DataStore.find("ocococ_retailbill", 700L).getDynamicObjectCollection("entryentity")
                .get(0).getDynamicObjectCollection("ribilldelivery");
        assertEquals("SN001", retailRows.get(0).getString("deliveryserialnumber"));
        // Only the retail delivery row traced to 50011 gets the serial; the other row stays blank.
        assertEquals("", retailRows.get(1).getString("deliveryserialnumber"));
        DynamicObject orderRow = DataStore.find("ocococ_deliveryorder", 710L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("SN001", orderRow.getString("deliveryserialnumber"));
        DynamicObjectCollection subRows = orderRow.getDynamicObjectCollection("subentryentity");
        // A row without a serial gets exactly one sub-row, which refers to serial file 1.
        assertEquals(1, subRows.size());
        assertEquals("SN001", subRows.get(0).getString("supplyserialnumber"));
        assertEquals(1L, subRows.get(0).getDynamicObject("scmserialid").getPkValue());
    }

    @Test
    void aRowAlreadyHoldingASerialGetsAnotherSubRow() {
        // The row traced to 50012 already holds SN000 in a sub-row, so serial 2 is added as a
        // second sub-row and does not replace it.
        SnServiceHelper.updateDeliveryOrder(50012L, DataStore.find("bd_snmainfile", 2L));
        // A null delivery row id must add nothing to order 710; the count of two below proves it.
        SnServiceHelper.updateDeliveryOrder(null, DataStore.find("bd_snmainfile", 3L));
        DynamicObjectCollection subRows = DataStore.find("ocococ_deliveryorder", 710L).getDynamicObjectCollection("entryentity")
                .get(1).getDynamicObjectCollection("subentryentity");
        assertEquals(2, subRows.size());
        assertEquals("SN000", subRows.get(0).getString("supplyserialnumber"));
        assertEquals("SN002", subRows.get(1).getString("supplyserialnumber"));
    }
}
