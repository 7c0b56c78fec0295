/*
 * Tests the online-store configuration helper. It covers the singleton config record, audit
 * stamping, window conflict checks and listings, slideshows, item recommendations with prices, and
 * several lookups by customer. The catalog fixture is loaded before each test. The clock is reset
 * after each test, because some tests pin the time returned by TimeServiceHelper and a pinned time
 * would carry into later tests. Many helpers return JSON rows with ids as strings, so expected ids
 * are written as strings.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class OlstoreConfigHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    @AfterEach
    void clock() {
        TimeServiceHelper.setNow(null);
    }

    /**
     * Reads itemid as a string from each JSON row, keeping order.
     */
    private static List<String> itemIds(List<?> rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("itemid")).collect(Collectors.toList());
    }

    /**
     * Parses date text with or without a time part, as used by the fixture.
     */
    private static Date date(String text) {
        return DynamicObject.toDate(text);
    }

    @Test
    void configIsSeededOnceWithItsDefaults() {
        // Clearing the store removes the config, so the call must create it.
        DataStore.clear();

        DynamicObject config = OlstoreConfigHelper.getOlstoreConfig();
        // Renaming the stored record after the first call lets the last assertion show that the
        // second call reads the stored record instead of seeding again.
        DataStore.raw("ocpos_olstoreconfig", 1L).set("name", "changed");

        // The seeded record gets id 1, number ols001, status A, distance 5, auto-cancel 30 and the
        // current user as creator.
        assertEquals(1L, config.getLong("id"));
        assertEquals("ols001", config.getString("number"));
        assertEquals("A", config.getString("status"));
        assertEquals(0, new BigDecimal("5").compareTo(config.getBigDecimal("distancestore")));
        assertEquals(30, config.getInt("autocanceldate"));
        assertEquals(USER_ID, config.getLong("creatorid"));
        assertEquals("changed", OlstoreConfigHelper.getOlstoreConfig().getString("name"));
    }

    @Test
    void approverAndApprovalTimeAreWrittenToTheRecords() {
        // The helper stamps the time from TimeServiceHelper, so pinning it makes approvedate
        // predictable.
        TimeServiceHelper.setNow(date("2024-03-05 10:20:30"));
        DynamicObject slide = DataStore.find("ocpos_olslideshow", 1101L);

        OlstoreConfigHelper.saveAuditInfo("ocpos_olslideshow", Collections.singletonList(1101L));

        DynamicObject audited = DataStore.find("ocpos_olslideshow", 1101L);
        assertEquals(USER_ID, audited.getLong("approverid"));
        assertEquals(date("2024-03-05 10:20:30"), audited.getDate("approvedate"));
        // Other fields keep their values.
        assertEquals(slide.getString("name"), audited.getString("name"));
        // Slideshow 1102 was not in the id list and keeps an empty approver.
        assertEquals("", DataStore.find("ocpos_olslideshow", 1102L).getString("approverid"));
    }

    @Test
    void windowConflictsNameTheCustomersWithAnOverlappingWindow() {
        Date from = date("2099-12-01");
        Date to = date("2100-01-31");

        // The result names the customers that have an overlapping window. 302 has none, so only
        // 301, Nanshan, appears.
        assertEquals("Nanshan", OlstoreConfigHelper.checkWindowSingle(null, Arrays.asList("301", " 302"), from, to));
        // Passing window 1301 as the record being checked leaves it out, so customer 301 does not
        // conflict with its own window.
        assertEquals("", OlstoreConfigHelper.checkWindowSingle(1301L, Collections.singletonList("301"), from, to));
        assertEquals("", OlstoreConfigHelper.checkWindowSingle(null, Collections.singletonList("302"), from, to));
        // a window starting when the other ends does not overlap
        assertEquals("", OlstoreConfigHelper.checkWindowSingle(null, Collections.singletonList("301"),
                date("2099-12-31"), to));
    }

    @Test
    void windowsListTheirItemsAndClassItemsByEntryIdAndName() {
        // Store 301, then paging arguments 0 and 10. Keys join entry id and window name with an
        // underscore, as in 1311_Hot.
        Map<String, List<JSONObject>> windows = OlstoreConfigHelper.getOlsWindowList(301L, 0, 10);

        assertEquals(2, windows.size());
        // Window Hot lists item 402 before 401, and New lists 401 alone.
        assertEquals(Arrays.asList("402", "401"), itemIds(windows.get("1311_Hot")));
        assertEquals(Collections.singletonList("401"), itemIds(windows.get("1312_New")));
        assertTrue(OlstoreConfigHelper.getOlsWindowList(302L, 0, 10).isEmpty());
        // The end time is looked up by the entry id as a string; an empty id gives null.
        assertEquals(date("2099-12-31"), OlstoreConfigHelper.getOlsWindowEndTime("1312"));
        assertNull(OlstoreConfigHelper.getOlsWindowEndTime(""));
    }

    @Test
    void windowsComeBackInTheirIndexOrder() {
        // Adds ten entries with index 3 to 12 to window 1301. All twelve names come back even with
        // 10 as the last argument.
        DynamicObject window = DataStore.find("ocpos_olstorewindow", 1301L);
        for (int i = 3; i <= 12; i++) {
            DynamicObject entry = window.getDynamicObjectCollection("entryentity").addNew();
            entry.set("id", 1310L + i);
            entry.set("windowname", "W" + i);
            entry.set("index", i);
            entry.getDynamicObjectCollection("subentryentity").addNew().set("itemid", 401L);
        }
        SaveServiceHelper.save(new DynamicObject[]{window});

        // substring(5) drops the four-digit entry id and the underscore, so 1311_Hot becomes Hot;
        // the added ids 1313 to 1322 are also four digits.
        List<String> names = OlstoreConfigHelper.getOlsWindowList(301L, 0, 10).keySet().stream()
                .map(key -> key.substring(5)).collect(Collectors.toList());

        // Order follows index: W10 after W9 shows numeric ordering rather than text ordering.
        assertEquals(Arrays.asList("Hot", "New", "W3", "W4", "W5", "W6", "W7", "W8", "W9", "W10", "W11", "W12"), names);
    }

    @Test
    void slideshowsOfTheStoreReplaceThoseOfAllStores() {
        // Store 302 has its own slideshow 1102, which replaces the all-stores one, and only that
        // one comes back.
        assertEquals(1102L, OlstoreConfigHelper.getOlsScrollImage(302L)[0].getLong("id"));
        assertEquals(1, OlstoreConfigHelper.getOlsScrollImage(302L).length);
        assertEquals(1101L, OlstoreConfigHelper.getOlsScrollImage(301L)[0].getLong("id"));
        // Ending slideshow 1102 in the past makes store 302 fall back to the all-stores slideshow
        // 1101.
        DataStore.raw("ocpos_olslideshow", 1102L).set("endtime", date("2001-01-01"));
        assertEquals(1101L, OlstoreConfigHelper.getOlsScrollImage(302L)[0].getLong("id"));
    }

    @Test
    void recommendationListsTheItemsOfItsClassesAndItems() {
        // The second argument selects the operating selection. A yields subject Hot with items 401
        // and 402.
        JSONObject recommendation = OlstoreConfigHelper.getItemRecomList(301L, "A");

        assertEquals("Hot", recommendation.getString("operatingsubject"));
        assertEquals(Arrays.asList("401", "402"), itemIds(recommendation.getJSONArray("itemRecomList")));
        // the store's own recommendation of the operating selection wins over those of all stores
        assertEquals(Collections.singletonList("401"),
                itemIds(OlstoreConfigHelper.getItemRecomList(301L, "B").getJSONArray("itemRecomList")));
        // A null selection still returns a recommendation, subject Picks. Store 302 with B has
        // none and gets null rather than an empty object.
        assertEquals("Picks", OlstoreConfigHelper.getItemRecomList(301L, null).getString("operatingsubject"));
        assertNull(OlstoreConfigHelper.getItemRecomList(302L, "B"));
    }

    @Test
    void recommendedItemsShowTheRetailPriceByThePriceWay() {
        // Sets price way 2 through the item-helper test, so memberprice is the retail price found
        // by that way.
        OlstoreItemHelperTest.priceWay("2");

        JSONArray items = OlstoreConfigHelper.getItemRecomList(301L, "A").getJSONArray("itemRecomList");
        JSONObject cup = items.getJSONObject(1);

        // tea by its class, cup by itself
        assertEquals(0, new BigDecimal("12").compareTo(items.getJSONObject(0).getBigDecimal("memberprice")));
        // The cup is priced by its own item at 25, and its minimum member price equals that.
        assertEquals(0, new BigDecimal("25").compareTo(cup.getBigDecimal("memberprice")));
        assertEquals(0, new BigDecimal("25").compareTo(cup.getBigDecimal("minmemberprice")));
    }

    @Test
    void lookupsOfItemClassesScrollImageCustomersAndSaleOrgs() {
        // Item 401 belongs to class 502, returned as a string id.
        assertEquals(Collections.singletonList("502"), OlstoreConfigHelper.getItemClassByItemId(401L));
        assertEquals(Collections.singletonList("Nanshan"),
                OlstoreConfigHelper.checkScrollImageCustomerDuplicate(Arrays.asList("301", "302")));
        assertTrue(OlstoreConfigHelper.checkScrollImageCustomerDuplicate(Collections.singletonList("302")).isEmpty());
        // One sale-org id per customer, duplicates kept. A customer with none makes the result
        // null rather than an empty list.
        assertEquals(Arrays.asList(100L, 100L), OlstoreConfigHelper.getOlsCustomerBizGroup(Arrays.asList(301L, 302L)));
        assertNull(OlstoreConfigHelper.getOlsCustomerBizGroup(Collections.singletonList(399L)));
    }

    @Test
    void defaultCustomerIsTheUserDefaultOnlineStore() {
        // The default customer comes from the user's channel-user records; owner.saleorg.id
        // resolves through the owner reference.
        DynamicObject customer = OlstoreConfigHelper.getDefaultOlsCustomer();

        assertEquals(301L, customer.getLong("owner.id"));
        assertEquals(100L, customer.getLong("owner.saleorg.id"));
        // Deleting channel user 1502 moves the default to customer 302. Deleting 1501 as well
        // leaves none, which gives null.
        DataStore.delete("ocdbd_channeluser", 1502L);
        assertEquals(302L, OlstoreConfigHelper.getDefaultOlsCustomer().getLong("owner.id"));
        DataStore.delete("ocdbd_channeluser", 1501L);
        assertNull(OlstoreConfigHelper.getDefaultOlsCustomer());
    }

    @Test
    void listSearchFindsRecordsOfTheMatchingCustomersOrZero() {
        // The search text is a field path, then '#', then a fragment matched regardless of case:
        // nansh finds Nanshan's record 1401. Houhai, an unknown name, and an unmatched other field
        // all give the single string "0", not an empty list.
        assertEquals(Collections.singletonList(1401L),
                OlstoreConfigHelper.getOlsDefalutSearchId("customerid.name#nansh", "ocpos_olsscrollimage"));
        assertEquals(Collections.singletonList("0"),
                OlstoreConfigHelper.getOlsDefalutSearchId("customerid.name#Houhai", "ocpos_olsscrollimage"));
        assertEquals(Collections.singletonList("0"),
                OlstoreConfigHelper.getOlsDefalutSearchId("customerid.name#nobody", "ocpos_olsscrollimage"));
        assertEquals(Collections.singletonList("0"),
                OlstoreConfigHelper.getOlsDefalutSearchId("creatorid.name#nobody", "ocpos_olsscrollimage"));
    }
}
