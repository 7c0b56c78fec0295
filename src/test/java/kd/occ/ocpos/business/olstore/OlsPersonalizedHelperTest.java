/*
 * Tests how home-mall menus are built from personalized templates. The catalog fixture is loaded
 * before each test. Each test calls the helper with a first id (551 or 552) and a store id (301 or
 * 302), then walks the nested maps it returns. First-level entries hold a firstitemclassid object
 * and a secondentryentity list, whose entries hold thirdentryentity lists of classes or brands.
 * The id and children helpers unwrap those maps, and raw DataStore edits change fixture records in
 * place to switch which template serves.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlsPersonalizedHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    /**
     * Returns the primary key of the object stored under key, or null when the entry has none, so
     * assertions compare plain ids rather than DynamicObject instances.
     */
    private static Object id(Map<String, Object> menu, String key) {
        Object value = menu.get(key);
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * Unchecked cast of a child level to a list of maps; a key that is absent yields null here
     * rather than an exception.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(Map<String, Object> menu, String key) {
        return (List<Map<String, Object>>) menu.get(key);
    }

    @Test
    void homeMenuOfTheDefaultTemplateShowsItsShownMenusWithTheirValidSubMenus() {
        List<Map<String, Object>> menu = OlsPersonalizedHelper.getHomeMallData(551L, 301L);

        assertEquals(1, menu.size());
        assertEquals(501L, id(menu.get(0), "firstitemclassid"));
        List<Map<String, Object>> second = children(menu.get(0), "secondentryentity");
        // Only the shown second-level menus come back, in order: "Tea" before "Brands".
        assertEquals(Arrays.asList("Tea", "Brands"), second.stream().map(m -> m.get("titlename")).collect(Collectors.toList()));
        assertEquals(502L, id(second.get(0), "seconditemclassid"));
        List<Map<String, Object>> third = children(second.get(0), "thirdentryentity");
        // Only one third-level entry survives under "Tea", the valid sub-menu the test name refers
        // to.
        assertEquals(1, third.size());
        assertEquals(504L, id(third.get(0), "thirditemclassid"));
        assertEquals("lj.png", third.get(0).get("picture"));
        // The second second-level entry lists brands, so its third-level entry carries itembrandid
        // instead of a class id.
        assertEquals(601L, id(children(second.get(1), "thirdentryentity").get(0), "itembrandid"));
    }

    @Test
    void storeTemplateReplacesTheDefaultUnlessTheDefaultIsTheStoreOwn() {
        // For store 302, first id 551 returns the store's own template (class 503), while 552
        // falls back to the default template (class 501).
        assertEquals(503L, id(OlsPersonalizedHelper.getHomeMallData(551L, 302L).get(0), "firstitemclassid"));
        assertEquals(501L, id(OlsPersonalizedHelper.getHomeMallData(552L, 302L).get(0), "firstitemclassid"));

        // Adding 302 to the branchid collection of template 1601 makes the default the store's
        // own, so it wins again and class 501 comes back.
        DataStore.raw("ocpos_olspersonalized", 1601L).getDynamicObjectCollection("branchid").addNew().set("fbasedataid", 302L);
        assertEquals(501L, id(OlsPersonalizedHelper.getHomeMallData(551L, 302L).get(0), "firstitemclassid"));
        // with no audited default, the store's own template still serves
        DataStore.raw("ocpos_olspersonalized", 1601L).set("billstatus", "B");
        // Store 302 is served class 503 from its own template again, while store 301 has no
        // template of its own and gets an empty list rather than null.
        assertEquals(503L, id(OlsPersonalizedHelper.getHomeMallData(551L, 302L).get(0), "firstitemclassid"));
        assertTrue(OlsPersonalizedHelper.getHomeMallData(551L, 301L).isEmpty());
    }

    @Test
    void thirdLevelClassesLieTwoLevelsBelowTheEnabledFirstLevelClasses() {
        // Takes first-level class ids and returns the class objects two levels below them: here
        // only 504 "Longjing" under 501, and nothing under 503.
        List<DynamicObject> third = OlsPersonalizedHelper.getThirdLevelItemClassIds(Arrays.asList(501L, 503L));

        assertEquals(Collections.singletonList(504L), third.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("Longjing", third.get(0).getString("name"));
        // Disabling first-level class 501 in place removes its descendants from the result, so the
        // enable flag is checked on the first level.
        DataStore.raw("mdr_item_class", 501L).set("enable", "0");
        assertTrue(OlsPersonalizedHelper.getThirdLevelItemClassIds(Collections.singletonList(501L)).isEmpty());
    }
}
