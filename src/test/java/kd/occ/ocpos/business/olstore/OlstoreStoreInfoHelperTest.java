/*
 * Checks the store info helper against the catalog fixture. It covers the nearest enabled online
 * store for a coordinate, a paged store list within a configured radius with distances in
 * kilometres, and default store and store info lookups. It also covers finding a division by
 * address names and mapping a disabled division to its enabled twin. getNearestStore takes
 * longitude before latitude, while getStoreList takes latitude first, then page and size.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlstoreStoreInfoHelperTest extends StoreTest {

    /**
     * Store 302's latitude, so store 302 sits at distance 0 from the test point.
     */
    private static final BigDecimal HOUHAI_LAT = new BigDecimal("22.55");

    private static final BigDecimal LNG = new BigDecimal("113.95");

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    @Test
    void nearestStoreIsTheClosestEnabledOnlineStore() {
        assertEquals(302L, OlstoreStoreInfoHelper.getNearestStore(LNG, HOUHAI_LAT).getLong("id"));
        // the offline outlet at 22.56 is nearer, but only online stores count
        assertEquals(302L, OlstoreStoreInfoHelper.getNearestStore(LNG, new BigDecimal("22.5601")).getLong("id"));
        // A point far from stores 301 and 302 picks store 304 instead.
        assertEquals(304L, OlstoreStoreInfoHelper.getNearestStore(new BigDecimal("113.3"), new BigDecimal("23.1"))
                .getLong("id"));
        // no enabled online store at all: none is nearest
        DataStore.clear();
        // DataStore.clear() removes every record, and the catalog is loaded again for the next
        // test. With no stores left the answer is null.
        assertNull(OlstoreStoreInfoHelper.getNearestStore(LNG, HOUHAI_LAT));
    }

    @Test
    void storesWithinTheConfiguredKilometresComeNearestFirstWithTheirDistance() {
        List<Map<String, Object>> stores = OlstoreStoreInfoHelper.getStoreList(HOUHAI_LAT, LNG, 1, 10);

        assertEquals(2, stores.size());
        assertEquals(302L, stores.get(0).get("id"));
        // Distances are rounded to one decimal place, so store 302 at the same coordinates shows
        // 0.0.
        assertEquals(new BigDecimal("0.0"), stores.get(0).get("distance"));
        assertEquals(301L, stores.get(1).get("id"));
        // 0.01 degree of latitude is 1112 m
        assertEquals(new BigDecimal("1.1"), stores.get(1).get("distance"));
        // Latitude comes back as a string, not a BigDecimal.
        assertEquals("22.55", stores.get(0).get("latitude"));
        assertEquals("Houhai", stores.get(0).get("name"));
    }

    @Test
    void pagesAreTakenDefaultStoreFirstBeforeDistancesCount() {
        // Page 0 acts like page 1 and starts with the default store 301 even though 302 is nearer.
        // Page 2 then gives 302.
        List<Map<String, Object>> first = OlstoreStoreInfoHelper.getStoreList(HOUHAI_LAT, LNG, 0, 1);
        List<Map<String, Object>> second = OlstoreStoreInfoHelper.getStoreList(HOUHAI_LAT, LNG, 2, 1);

        assertEquals(1, first.size());
        assertEquals(301L, first.get(0).get("id"));
        assertEquals(302L, second.get(0).get("id"));
    }

    @Test
    void withoutCoordinatesOrStoreInRangeOnlyTheDefaultStoreComesWithoutDistance() {
        List<Map<String, Object>> noCoordinates = OlstoreStoreInfoHelper.getStoreList(null, LNG, 1, 10);
        // Latitude 30 puts every store outside the configured radius.
        List<Map<String, Object>> farAway = OlstoreStoreInfoHelper.getStoreList(new BigDecimal("30"), LNG, 1, 10);

        for (List<Map<String, Object>> stores : List.of(noCoordinates, farAway)) {
            assertEquals(1, stores.size());
            assertEquals(301L, stores.get(0).get("id"));
            // When only the default store comes back, it carries no "distance" key at all.
            assertFalse(stores.get(0).containsKey("distance"));
        }
        assertEquals("Nanshan", OlstoreStoreInfoHelper.getDefaultStore().getString("name"));
        assertEquals("Houhai Rd", OlstoreStoreInfoHelper.getStoreInfo(302L).getString("address"));
    }

    @Test
    void divisionIsFoundByFullNamesThenByNamesWithoutSuffix() {
        // Full names find 1001, names without their suffix find 1002, and a district in neither
        // form gives null.
        assertEquals(1001L, OlstoreStoreInfoHelper.getDivisionIdByAddress("中国", "广东省", "深圳市", "南山区").getLong("id"));
        assertEquals(1002L, OlstoreStoreInfoHelper.getDivisionIdByAddress("中国", "广东省", "深圳市", "福田区").getLong("id"));
        assertNull(OlstoreStoreInfoHelper.getDivisionIdByAddress("中国", "广东省", "深圳市", "罗湖区"));
    }

    @Test
    void disabledDivisionIsReplacedByTheEnabledOneOfTheSameFullName() {
        // Disabled division 1003 maps to enabled 1004 of the same full name, while an enabled id
        // comes back unchanged.
        assertEquals(1004L, OlstoreStoreInfoHelper.getNewListrictId(1003L));
        assertEquals(1001L, OlstoreStoreInfoHelper.getNewListrictId(1001L));
    }
}
