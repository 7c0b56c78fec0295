/*
 * Tests that a delivery row id leads to the logistics row of the delivery order shipping it,
 * audited or not. A row that no loaded order ships gives null.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/** Delivery orders 5001 (audited, logistics SF1) and 5002 (not audited, SF2) ship rows 2101 and 2102. */
class VisualiZationListColumnsHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("inventory/orders.json");
    }

    @Test
    void aDeliveryRowShowsTheLogisticsOfItsDeliveryOrderWhateverItsStatus() {
        assertEquals("SF1", VisualiZationListColumnsHelper.getLogisticsInfo(2101L).getString("logisticsbill"));
        assertEquals("SF2", VisualiZationListColumnsHelper.getLogisticsInfo(2102L).getString("logisticsbill"));
        // Row 2103 is shipped by neither loaded order.
        assertNull(VisualiZationListColumnsHelper.getLogisticsInfo(2103L));
    }
}
