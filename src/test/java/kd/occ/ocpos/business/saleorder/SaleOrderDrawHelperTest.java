/*
 * Tests SaleOrderDrawHelper on sale order 300 from the push fixture. getAllListSelectedRow turns
 * chosen delivery sub-entries, or the whole bill, into a ListSelectedRowCollection and writes each
 * line's changeqty to the order as draw quantities. getRelateSendEntitySelectedRow finds gift rows
 * tied to the changed goods and returns them as selected rows in a map keyed by a DynamicObject.
 * Assertions fetch order() again, so the draw quantities they check are the ones held by
 * DataStore.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Sale order 300: row 310 (seq 1) delivered by 311 and 312, gift row 320 (seq 2, one still to return,
 * delivered by 321) given for goods 1 by gift row 330.
 */
class SaleOrderDrawHelperTest extends StoreTest {

    @BeforeEach
    void loadBills() {
        load("saleorder/push/bills.json");
    }

    private static DynamicObject order() {
        return DataStore.find("ocpos_saleorder", 300L);
    }

    private static Map<String, Object> line(Object... keysAndValues) {
        Map<String, Object> line = new HashMap<>();
        // Keys and values alternate; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            line.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return line;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "-3" matches -3.00. The message shows both values on a
        // mismatch.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void chosenDeliveriesAreSelectedAndDrawnOnTheOrder() {
        // Both lines change goods row 310, one for delivery 311 (−2) and one for 312 (−1). The
        // goods row's drawqty is their sum, −3, and each delivery row keeps its own.
        List<Map<String, Object>> lines = Arrays.asList(
                line("entryid", 310L, "subentryid", 311L, "changeqty", new BigDecimal("-2")),
                line("entryid", 310L, "subentryid", 312L, "changeqty", new BigDecimal("-1")));
        ListSelectedRowCollection rows = SaleOrderDrawHelper.getAllListSelectedRow(order(), false, lines,
                "goodsentryentity", "salesorderdelivery");
        assertEquals(2, rows.size());
        assertEquals(312L, rows.get(1).getSubEntryPrimaryKeyValue());
        assertEquals("goodsentryentity", rows.get(1).getEntryEntityKey());
        DynamicObject drawn = order().getDynamicObjectCollection("goodsentryentity").get(0);
        assertAmount("-3", drawn.getBigDecimal("drawqty"));
        assertAmount("-2", drawn.getDynamicObjectCollection("salesorderdelivery").get(0).getBigDecimal("deliverydrawqty"));
        assertAmount("-1", drawn.getDynamicObjectCollection("salesorderdelivery").get(1).getBigDecimal("deliverydrawqty"));
    }

    @Test
    void wholeBillIsOneSelectedRow() {
        // Passing true selects the bill itself, so one row keyed by the order id 300 comes back
        // even though lines and entity keys are null.
        ListSelectedRowCollection rows = SaleOrderDrawHelper.getAllListSelectedRow(order(), true, null, null, null);
        assertEquals(1, rows.size());
        assertEquals(300L, rows.get(0).getPrimaryKeyValue());
    }

    @Test
    void giftOfThePushedGoodsIsSelectedToGoBack() {
        // Change type "0" on goods row 310 selects gift row 320 with its delivery 321. The one
        // gift still to return becomes drawqty −1 on the second goods row.
        Map<DynamicObject, ListSelectedRowCollection> gifts = SaleOrderDrawHelper.getRelateSendEntitySelectedRow(order(),
                Collections.singletonList(line("changeitemtype", "0", "entryid", 310L)), "goodsentryentity",
                "salesorderdelivery");
        assertEquals(1, gifts.size());
        ListSelectedRow row = gifts.values().iterator().next().get(0);
        assertEquals(320L, row.getEntryPrimaryKeyValue());
        assertEquals(321L, row.getSubEntryPrimaryKeyValue());
        assertAmount("-1", order().getDynamicObjectCollection("goodsentryentity").get(1).getBigDecimal("drawqty"));
    }

    @Test
    void giftsStayWhenChangedInKindOrGivenWithAReturnType() {
        // Change type "3" selects no gift.
        List<Map<String, Object>> lines = Collections.singletonList(line("changeitemtype", "3", "entryid", 310L));
        assertTrue(SaleOrderDrawHelper.getRelateSendEntitySelectedRow(order(), lines, "goodsentryentity",
                "salesorderdelivery").isEmpty());
        DynamicObject order = order();
        // A return type on the first goodsendentity row also keeps the gift out, with change type
        // "0" again.
        order.getDynamicObjectCollection("goodsendentity").get(0).set("giftrettype", "A");
        lines = Collections.singletonList(line("changeitemtype", "0", "entryid", 310L));
        assertTrue(SaleOrderDrawHelper.getRelateSendEntitySelectedRow(order, lines, "goodsentryentity",
                "salesorderdelivery").isEmpty());
    }
}
