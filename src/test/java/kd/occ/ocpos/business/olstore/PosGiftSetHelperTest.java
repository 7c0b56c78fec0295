/*
 * Checks which gift sets PosGiftSetHelper lists for a store and what the gift detail holds, using
 * the catalog fixture loaded before each test.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

class PosGiftSetHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    private static List<Long> gifts(long storeId) {
        // Takes the first page of up to 10 gift sets for the store and sorts their ids, so the
        // assertions don't depend on the helper's row order.
        return PosGiftSetHelper.getPosGiftSetList(storeId, 0, 10).stream().map(r -> r.getLong("id"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void storeGiftsAreTheActiveOnesOfAllStoresTheStoreOrItsAppliedRows() {
        // Gift 1801 is listed at every store, 1803 only at 301 and 1802 only at 302. Store 304
        // gets just 1801, along with its scheme image.
        assertEquals(Arrays.asList(1801L, 1803L), gifts(301L));
        assertEquals(Arrays.asList(1801L, 1802L), gifts(302L));
        assertEquals(Arrays.asList(1801L), gifts(304L));
        assertEquals("gift.png", PosGiftSetHelper.getPosGiftSetList(304L, 0, 10).get(0).getString("schemeimg"));
    }

    @Test
    void giftDetailIsTheWholeGiftSet() {
        // The detail is the whole gift set with its goods entry rows, and the first row names
        // goods 401.
        assertEquals(401L, PosGiftSetHelper.getGiftDetailByGiftId(1801L).getDynamicObjectCollection("goodsentry").get(0)
                .getLong("goodsid_id"));
    }
}
