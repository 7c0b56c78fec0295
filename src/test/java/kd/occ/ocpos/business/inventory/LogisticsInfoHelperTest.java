/*
 * Tests how returned logistics data is written to, and read from, the logistics rows of delivery
 * orders. data builds a logistics return for a delivery row with bill SF9 and a driver phone.
 * logistics reloads a delivery order's logistics rows from the store. The boolean passed to
 * setLogisticsInfo chooses adding a new row (true) or updating the row named by lastbillentryid
 * (false). Only audited delivery orders are written or read.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Delivery order 5001 (audited) ships delivery row 2101 of order SO1 with logistics row 5021 (bill
 * SF1); delivery order 5002 (not audited) ships row 2102 of SO2.
 */
class LogisticsInfoHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    private static DynamicObject data(long deliveryRow, String driverTel) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("ocococ_logisticsreturn");
        // The delivery row id is how setLogisticsInfo finds the delivery order to update.
        data.set("subentryid", deliveryRow);
        data.set("logisticsbill", "SF9");
        data.set("drivertel", driverTel);
        return data;
    }

    private static DynamicObjectCollection logistics(long order) {
        return DataStore.find("ocococ_deliveryorder", order).getDynamicObjectCollection("logisticsinfo");
    }

    @Test
    void returnedLogisticsAreAddedToTheAuditedDeliveryOrderOfTheRow() {
        LogisticsInfoHelper.setLogisticsInfo(data(2101L, "139"), true);
        DynamicObjectCollection rows = logistics(5001L);
        // The existing row stays and the new one is appended after it.
        assertEquals(2, rows.size());
        assertEquals("SF9", rows.get(1).getString("logisticsbill"));
        // A bare phone number "139" is stored with the "+86-" prefix.
        assertEquals("+86-139", rows.get(1).getString("drivertel"));
        // fields the data does not carry are left alone
        assertEquals("Li", rows.get(0).getString("driver"));
    }

    @Test
    void returnedLogisticsUpdateTheRowTheyNameOnly() {
        // A number that already has the prefix is expected back unchanged.
        DynamicObject data = data(2101L, "+86-139");
        // Row 5021 is the existing logistics row of delivery order 5001.
        data.set("lastbillentryid", 5021L);
        LogisticsInfoHelper.setLogisticsInfo(data, false);
        assertEquals("SF9", logistics(5001L).get(0).getString("logisticsbill"));
        assertEquals("+86-139", logistics(5001L).get(0).getString("drivertel"));
        // An unknown row id 9999 changes nothing, so the bill stays SF9 rather than SF8.
        data.set("lastbillentryid", 9999L);
        data.set("logisticsbill", "SF8");
        LogisticsInfoHelper.setLogisticsInfo(data, false);
        assertEquals("SF9", logistics(5001L).get(0).getString("logisticsbill"));
        // a delivery order that is not audited is not touched
        LogisticsInfoHelper.setLogisticsInfo(data(2102L, "1"), true);
        // Delivery order 5002 keeps its single row.
        assertEquals(1, logistics(5002L).size());
    }

    @Test
    void logisticsAreReadFromAuditedDeliveryOrdersOnly() {
        // Delivery row 2102 belongs to the unaudited order 5002, so no logistics are found for it.
        assertTrue(LogisticsInfoHelper.haveLogisticsInfo(2101L));
        assertFalse(LogisticsInfoHelper.haveLogisticsInfo(2102L));
        assertEquals("SF1", LogisticsInfoHelper.getLogisticsInfo(2101L).getString("logisticsbill"));
        // Casting to Object calls the overload that takes a logistics row id (5021) instead of a
        // delivery row id.
        assertEquals("SF1", LogisticsInfoHelper.getLogisticsInfo((Object) 5021L).getString("logisticsbill"));
        // By order goods row and source entity, row 2011 yields the one logistics row SF1 and row
        // 2012 yields an empty list.
        List<DynamicObject> ofGoodsRow = LogisticsInfoHelper.getLogisticsInfo(2011L, "ocpos_saleorder");
        assertEquals(1, ofGoodsRow.size());
        assertEquals("SF1", ofGoodsRow.get(0).getString("logisticsbill"));
        assertEquals(0, LogisticsInfoHelper.getLogisticsInfo(2012L, "ocpos_saleorder").size());
    }
}
