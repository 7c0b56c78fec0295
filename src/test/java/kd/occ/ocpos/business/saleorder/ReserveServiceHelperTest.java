/*
 * Exercises ReserveServiceHelper.release, which gives back part or all of a source order's stock
 * reservation when a later order takes quantities back. takeBack builds an unsaved order of a
 * given business type whose one delivery row points at row 2102 of order 2002 with a negative
 * quantity. sourceRow re-reads that row, so tests can check the reserve flag and quantities
 * written back to it. Reserve record 3001 holds the reserved base quantity that each release
 * lowers or removes.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Order 2002 has reserved 5 of balance 42 for its delivery row 2102 (reserve record 3001). A red
 * rush, return or change order carries the quantities it takes back, negative.
 */
class ReserveServiceHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("inventory/stock.json");
        load("inventory/orders.json");
    }

    /** An order of the business type taking back qty of the delivery row 2102 of order 2002. */
    private static DynamicObject takeBack(String bizType, long qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        order.set("biztype", bizType);
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").addNew();
        // The line names order 2002 as its source, and the row names 2102 as both source and
        // original delivery entry; together they link the take-back to reservation 3001.
        line.set("entrysrcbillid", 2002L);
        // Sale option 0 marks a plain line; the change test sets 1 to show that such a line
        // releases nothing.
        line.set("saleoption", "0");
        DynamicObject row = line.getDynamicObjectCollection("salesorderdelivery").addNew();
        row.set("srcdeliveryentryid", 2102L);
        row.set("originalentryid", 2102L);
        row.set("deliveryisreserve", true);
        row.set("invid", 42L);
        // Both quantities are negated, so takeBack("D", 2) carries -2, the sign a take-back uses.
        row.set("deliverybaseunitqty", BigDecimal.valueOf(-qty));
        row.set("deliversaleqty", BigDecimal.valueOf(-qty));
        return order;
    }

    private static DynamicObject sourceRow() {
        return DataStore.find("ocpos_saleorder", 2002L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
    }

    @Test
    void aRedRushReleasesWhatItTakesBackOfTheSourceReservation() {
        Map<String, Object> result = ReserveServiceHelper.release(takeBack("D", 2));
        assertEquals(Boolean.TRUE, result.get("releaseResult"));
        // 5 reserved minus the 2 taken back leaves 3, both on the record and on the source row,
        // which stays reserved.
        assertEquals(0, BigDecimal.valueOf(3).compareTo(DataStore.find("msmod_reserve_record", 3001L).getBigDecimal("base_qty")));
        assertTrue(sourceRow().getBoolean("deliveryisreserve"));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(sourceRow().getBigDecimal("deliveryreserveqty")));
    }

    @Test
    void takingBackAllEndsTheSourceReservation() {
        ReserveServiceHelper.release(takeBack("R", 5));
        // Taking back all 5 deletes the record and clears the source row's reserve flag and base
        // quantity.
        assertNull(DataStore.find("msmod_reserve_record", 3001L));
        assertFalse(sourceRow().getBoolean("deliveryisreserve"));
        assertEquals(0, BigDecimal.ZERO.compareTo(sourceRow().getBigDecimal("deliveryreservebaseqty")));
    }

    @Test
    void onlyRedRushesReturnsAndPlainChangesRelease() {
        // Business type A is none of the releasing types, so release returns null rather than a
        // result map.
        assertNull(ReserveServiceHelper.release(takeBack("A", 2)));
        DynamicObject change = takeBack("H", 2);
        change.getDynamicObjectCollection("goodsentryentity").get(0).set("saleoption", "1");
        // Type H with sale option 1 also returns null, and the record still holds all 5.
        assertNull(ReserveServiceHelper.release(change));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(DataStore.find("msmod_reserve_record", 3001L).getBigDecimal("base_qty")));
    }

    @Test
    void aFailedReleaseLeavesTheSourceAsItWas() {
        // more than is reserved
        Map<String, Object> result = ReserveServiceHelper.release(takeBack("D", 6));
        // Asking for 6 of the 5 reserved fails with an error message, and the record keeps all 5.
        assertEquals(Boolean.FALSE, result.get("releaseResult"));
        assertTrue(result.get("errorMsg").toString().startsWith("源单预留释放失败"));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(DataStore.find("msmod_reserve_record", 3001L).getBigDecimal("base_qty")));
        // no reservation on the balance
        DataStore.delete("msmod_reserve_record", 3001L);
        // With the record gone, release fails with the fixed message asserted below, and the
        // source row keeps its reserve flag.
        Map<String, Object> none = ReserveServiceHelper.release(takeBack("D", 2));
        assertEquals(Boolean.FALSE, none.get("releaseResult"));
        assertEquals("源单预留释放失败, 原因：参数异常。", none.get("errorMsg"));
        assertTrue(sourceRow().getBoolean("deliveryisreserve"));
    }
}
