/*
 * Tests the online-store cart helper against the catalog fixture. addCart writes ocpos_olscart
 * rows keyed by store, member, item, aux property and cart kind. The list, count, update and
 * delete calls then read or change those same rows. Each test starts from the fixture, so row
 * counts in the assertions are absolute.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlstoreCartHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    /**
     * Asserts that the cart table holds exactly one row and returns its id, so tests that need the
     * id also check that no duplicate line was created.
     */
    private static long onlyCartId() {
        List<DynamicObject> rows = DataStore.rows("ocpos_olscart");
        assertEquals(1, rows.size());
        return rows.get(0).getLong("id");
    }

    @Test
    void addedLineIsListedForTheMemberAndStore() {
        // Arguments in order: store 301, member 7, item 401, unit 11, aux property 12, barcode
        // 901, quantity 2, cart kind 1.
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, new BigDecimal("2"), 1);

        // Arguments in order: member, store, cart kind, page 1, page size 10.
        DynamicObjectCollection list = OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 1, 10);

        assertEquals(1, list.size());
        DynamicObject row = list.get(0);
        assertEquals(401L, row.getLong("itemid"));
        // The list resolves item name and thumbnail through the itemid reference paths.
        assertEquals("Tea", row.getString("itemid.name"));
        assertEquals("tea.png", row.getString("itemid.thumbnail"));
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("qty")));
        assertEquals(12L, row.getLong("auxptyid"));
        assertEquals(901L, row.getLong("barcodeid"));
    }

    @Test
    void addingTheSameItemAndAuxPropertyAddsToTheLineKeepingItsUnitAndBarcode() {
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, new BigDecimal("2"), 1);
        // Same store, member, item, aux property and kind but another unit (99) and barcode (999):
        // the quantities merge to 2 + 3 = 5, and the first line's unit 11 and barcode 901 stay.
        OlstoreCartHelper.addCart(301L, 7L, 401L, 99L, 12L, 999L, new BigDecimal("3"), 1);

        DynamicObject line = DataStore.find("ocpos_olscart", onlyCartId());
        assertEquals(0, new BigDecimal("5").compareTo(line.getBigDecimal("qty")));
        assertEquals(11L, line.getLong("unitid_id"));
        assertEquals(901L, line.getLong("barcodeid_id"));
        // The count sums the quantity for the given store, member, item, aux property and kind,
        // giving 5 for the merged line.
        assertEquals(0, new BigDecimal("5").compareTo(OlstoreCartHelper.getOlstoreCartCount(301L, 7L, 401L, 12L, 1)));
    }

    @Test
    void otherAuxPropertyMemberOrCartKindMakesNewLines() {
        // Four adds, each differing from the first in one key (aux property 13, member 8, or kind
        // 0), so none of them merge.
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, BigDecimal.ONE, 1);
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 13L, 901L, BigDecimal.ONE, 1);
        OlstoreCartHelper.addCart(301L, 8L, 401L, 11L, 12L, 901L, BigDecimal.ONE, 1);
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, BigDecimal.ONE, 0);

        assertEquals(4, DataStore.rows("ocpos_olscart").size());
        // Only the two lines of member 7 with kind 1 are listed. Item 402 has no line, so its
        // count is zero, not null.
        assertEquals(2, OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 1, 10).size());
        assertEquals(0, BigDecimal.ZERO.compareTo(OlstoreCartHelper.getOlstoreCartCount(301L, 7L, 402L, 12L, 1)));
    }

    @Test
    void pagesAreOneBasedNewestFirst() {
        for (long item : new long[]{401L, 402L, 403L}) {
            // Aux property and barcode are 0 here, so the lines differ only by item.
            OlstoreCartHelper.addCart(301L, 7L, item, 11L, 0L, 0L, BigDecimal.ONE, 1);
        }

        // Page 0 is served as the first page. With size 2 it returns the newest two lines (403,
        // 402), page 2 returns the remaining 401, and page 3 returns nothing.
        List<Long> first = items(OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 0, 2));
        List<Long> second = items(OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 2, 2));

        assertEquals(Arrays.asList(403L, 402L), first);
        assertEquals(Collections.singletonList(401L), second);
        assertTrue(OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 3, 2).isEmpty());
    }

    /**
     * Maps listed rows to their item ids, keeping list order.
     */
    private static List<Long> items(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("itemid")).collect(Collectors.toList());
    }

    @Test
    void quantityIsUpdatedByIdAndLinesAreListedByIdWithTheirUnitAuxPropertyAndBarcode() {
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, BigDecimal.ONE, 1);
        long cartId = onlyCartId();

        OlstoreCartHelper.updateCartQtyById(cartId, new BigDecimal("6"));
        // Updating id -1, which matches no line, must not fail.
        OlstoreCartHelper.updateCartQtyById(-1L, new BigDecimal("9"));
        // The by-id listing takes ids as strings and exposes references with an .id suffix, unlike
        // the member listing, which reads the bare field.
        DynamicObjectCollection byId = OlstoreCartHelper.getOlstoreCartList(Collections.singletonList(String.valueOf(cartId)));

        assertEquals(1, byId.size());
        assertEquals(0, new BigDecimal("6").compareTo(byId.get(0).getBigDecimal("qty")));
        assertEquals(11L, byId.get(0).getLong("unitid.id"));
        assertEquals(12L, byId.get(0).getLong("auxptyid.id"));
        assertEquals(901L, byId.get(0).getLong("barcodeid.id"));
    }

    @Test
    void linesAreDeletedById() {
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 12L, 901L, BigDecimal.ONE, 1);
        OlstoreCartHelper.addCart(301L, 7L, 402L, 11L, 12L, 902L, BigDecimal.ONE, 1);
        Object tea = OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 1, 10).stream()
                .filter(r -> r.getLong("itemid") == 401L).findFirst().get().get("id");

        // An empty id list must be accepted without error and delete nothing.
        OlstoreCartHelper.deleteCartById(Collections.emptyList());
        // The id goes in as a string; only the tea line is removed and item 402 stays.
        OlstoreCartHelper.deleteCartById(Collections.singletonList(tea.toString()));

        assertEquals(Collections.singletonList(402L), items(OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 1, 10)));
    }
}
