/*
 * Checks the online-store item helper against a catalog fixture that is reloaded before each test.
 * The areas covered are item classes, item detail and list queries, prices that depend on the
 * price way, brand and label menus, online-sale checks and coupon goods. priceWay rewrites store
 * 301's system parameter, so later queries read either the online price or the retail price.
 * itemIds keeps row order for assertions that depend on order. ids turns records into a sorted set
 * for comparisons where order does not matter.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.util.OlstoreUtil;

class OlstoreItemHelperTest extends StoreTest {

    /**
     * Runs before every test, so each test starts from the fixture records even though several
     * tests below save, change or delete records.
     */
    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    /** The store's online price way: "1" online price, "2" retail price. */
    static void priceWay(String way) {
        // Saves one system-parameter row for org ORG_ID and branch 301. Tests that never call this
        // see the fixture's own price way, which is why some tests query once before switching.
        save("ocpos_store_sysparam", "org", ORG_ID, "branch", 301L, "onlinetakepriceway", way);
    }

    /**
     * Keeps the rows in their original order so tests can assert sorting. Every row must be a
     * JSONObject or the cast throws ClassCastException.
     */
    private static List<String> itemIds(List<?> rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("itemid")).collect(Collectors.toList());
    }

    /**
     * A TreeSet drops order and duplicates. Because of that, the label test checks size()
     * separately to catch a label listed twice.
     */
    private static Set<Long> ids(List<DynamicObject> records) {
        return records.stream().map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void itemClassesAreThoseOfTheStandardAppliedToTheOnlineStore() {
        // Class 505 belongs to standard 552, which is not the standard applied to the online
        // store. It must therefore stay out of the expected 501 to 504.
        save("mdr_item_class", "id", 505L, "name", "Other", "standard", 552L);

        Set<Long> classes = OlstoreItemHelper.getItemClass().stream().map(r -> r.getLong("id"))
                .collect(Collectors.toCollection(TreeSet::new));

        assertEquals(new TreeSet<>(Arrays.asList(501L, 502L, 503L, 504L)), classes);
        // no class standard applied to the online store: no classes
        DynamicObject apply = DataStore.find("ocdbd_classstandardapply", 561L);
        apply.set("applyplatform", "1");
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // The answer is null, not an empty collection, so callers have to check for null.
        assertNull(OlstoreItemHelper.getItemClass());
    }

    @Test
    void itemDetailListsTheSpuItemsAtTheStorePriceWay() {
        priceWay("1");

        // Both SKUs of the SPU come back in the detail's "data" array, ordered 401 then 402.
        JSONObject detail = OlstoreItemHelper.getItemDetail("301", "951", "0", OlstoreUtil.buildItemParamAppendStr());

        JSONArray data = detail.getJSONArray("data");
        assertEquals(Arrays.asList("401", "402"), itemIds(data));
        JSONObject tea = data.getJSONObject(0);
        // compareTo is used so that a different scale, such as 11 against 11.00, does not fail.
        // Tea's own price equals the SPU minimum of 11, and the maximum is 22.
        assertEquals(0, new BigDecimal("11").compareTo(tea.getBigDecimal("memberprice")));
        assertEquals(0, new BigDecimal("11").compareTo(tea.getBigDecimal("minmemberprice")));
        assertEquals(0, new BigDecimal("22").compareTo(tea.getBigDecimal("maxmemberprice")));
        assertEquals(901L, tea.getLongValue("barcodeid"));
    }

    @Test
    void memberPricesAreReplacedByRetailPricesOrKeptByThePriceWay() {
        String[] tea = {"401"};
        // This query runs before the switch, so the fixture's price way applies and memberprice
        // stays 10.
        JSONObject kept = OlstoreItemHelper.queryItemListByItemIds("301", tea, null);
        priceWay("2");
        JSONObject retail = OlstoreItemHelper.queryItemListByItemIds("301", tea, null);
        // B901 is tea's barcode (barcodeid 901 above). Under price way "2", maxmemberprice also
        // carries the retail 12.
        JSONObject byBarcode = OlstoreItemHelper.queryItemDetailByBarcode("301", "B901", null);

        assertEquals(0, BigDecimal.TEN.compareTo(kept.getJSONArray("data").getJSONObject(0).getBigDecimal("memberprice")));
        assertEquals(0, new BigDecimal("12").compareTo(retail.getJSONArray("data").getJSONObject(0).getBigDecimal("memberprice")));
        assertEquals(0, new BigDecimal("12").compareTo(byBarcode.getJSONArray("data").getJSONObject(0).getBigDecimal("maxmemberprice")));
    }

    @Test
    void anUnknownBarcodeIsAnsweredNotFound() {
        JSONObject answer = OlstoreItemHelper.queryItemDetailByBarcode("301", "NOPE", null);
        // The message embeds the unknown barcode, and "data" is an empty array rather than null.
        assertEquals("条码NOPE不存在", answer.getString("msg"));
        assertTrue(answer.getJSONArray("data").isEmpty());
    }

    @Test
    void publishedPriceIsTheFirstMemberPriceOrZeroWhenTheItemIsUnknown() {
        // An unknown item (499) yields BigDecimal.ZERO instead of null.
        assertEquals(0, BigDecimal.TEN.compareTo(OlstoreItemHelper.getItemPriceByPublish(301L, 401L, 0L)));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlstoreItemHelper.getItemPriceByPublish(301L, 499L, 0L)));
    }

    @Test
    void spuSpecNameOfItemAndAuxProperty() {
        // The value is read by its dotted field path. Aux property 13 has no spec mapping, so the
        // whole answer is null.
        assertEquals("Green 250g", OlstoreItemHelper.getSpuMapName(401L, 12L).getString("entryentity_specmap.spumapname"));
        assertNull(OlstoreItemHelper.getSpuMapName(401L, 13L));
    }

    @Test
    void homeListJoinsItemsAndClassesWithTheirChildrenOnOnlineSaleContents() {
        // The arguments are item ids, class ids, store, start row and size. Item 402 comes from
        // the id list and 401 through class 501, giving 402 before 401.
        List<JSONObject> items = OlstoreItemHelper.queryItemListByItemIds(Collections.singletonList("402"),
                Collections.singletonList("501"), 301L, 0, 10);

        assertEquals(Arrays.asList("402", "401"), itemIds(items));
        // Prices and ids come back as strings ("20", "902"), not numbers.
        assertEquals("20", items.get(0).getString("memberprice"));
        assertEquals("cup.png", items.get(0).getString("thumbnail"));
        assertEquals("902", items.get(0).getString("barcodeid"));
        // An empty item list is accepted as long as classes are given; class 502 selects 401.
        assertEquals(Collections.singletonList("401"), itemIds(OlstoreItemHelper.queryItemListByItemIds(
                Collections.emptyList(), Collections.singletonList("502"), 301L, 0, 10)));
        // the start is a row index, not a page
        assertEquals(Collections.singletonList("401"), itemIds(OlstoreItemHelper.queryItemListByItemIds(
                Arrays.asList("401", "402"), null, 301L, 1, 10)));
        // A null item list together with an empty class list gives null, not an empty list.
        assertNull(OlstoreItemHelper.queryItemListByItemIds(null, Collections.emptyList(), 301L, 0, 10));
    }

    private static List<String> list(String name, String[] classes, String orderBy, String page, String size,
                                     List<String> brands, List<String> labels, String min, String max) {
        // Queries store "301" with a null view argument and reduces the rows to their item ids.
        return itemIds(OlstoreItemHelper.getItemList("301", name, classes, orderBy, page, size, null, brands, labels,
                min, max));
    }

    @Test
    void itemListShowsTheStoreOnlineItemsNewestFirst() {
        // An empty orderBy gives the default newest-first order; page "1" with size "10" holds
        // both items.
        JSONArray items = OlstoreItemHelper.getItemList("301", null, null, "", "1", "10", null, null, null, null, null);

        assertEquals(Arrays.asList("402", "401"), itemIds(items));
        JSONObject cup = items.getJSONObject(0);
        assertEquals("20", cup.getString("memberprice"));
        assertEquals("Cup", cup.getString("itemname"));
        assertEquals("cup.png", cup.getString("thumbnail"));
        // Brand fields use dotted keys ("itembrands.id", "itembrands.name").
        assertEquals("602", cup.getString("itembrands.id"));
        assertEquals("ClayCo", cup.getString("itembrands.name"));
    }

    @Test
    void itemListFiltersByNameClassWithChildrenBrandAndLabel() {
        // A name fragment is enough to select the item.
        assertEquals(Collections.singletonList("401"), list("Te", null, null, null, null, null, null, null, null));
        assertEquals(Collections.singletonList("401"), list(null, new String[]{"501"}, null, null, null, null, null, null, null));
        assertEquals(Collections.singletonList("402"), list(null, null, null, null, null,
                Collections.singletonList("602"), null, null, null));
        // a disabled label still selects its items here
        assertEquals(Collections.singletonList("402"), list(null, null, null, null, null, null,
                Collections.singletonList("702"), null, null));
    }

    @Test
    void itemListPriceBoundsAndOrderUseThePriceOfThePriceWay() {
        // Under the default way 401 costs 10 and 402 costs 20. The bounds 10 to 19 keep 401, so
        // the lower bound is inclusive.
        assertEquals(Collections.singletonList("401"), list(null, null, null, null, null, null, null, "10", "19"));
        // " ASC " is accepted despite the surrounding spaces and upper case, and sorts 401 (10)
        // before 402 (20).
        assertEquals(Arrays.asList("401", "402"), list(null, null, " ASC ", "1", "9", null, null, null, null));
        priceWay("2");
        // Under the retail way 401 costs 12, so a minimum of 12.01 leaves only 402.
        assertEquals(Collections.singletonList("402"), list(null, null, null, null, null, null, null, "12.01", "25"));
        assertEquals(Arrays.asList("402", "401"), list(null, null, "desc", "1", "9", null, null, null, null));
        // Adds item 403 with sale scope "b" at store 301, with only a retail price of 99.
        save("ocdbd_itemsalecontent", "id", 800L, "channelid", 301L, "itemid", 403L, "salescope", "b", "enable", "1",
                "retailprice", new BigDecimal("99"));
        // an order that is neither asc nor desc keeps the newest first
        assertEquals(Arrays.asList("402", "401", "403"), list(null, null, "price", "1", "9", null, null, null, null));
        // A bound that is not a number is not validated, so the NumberFormatException reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> list(null, null, null, null, null, null, null, "ten", null));
    }

    @Test
    void itemListPagesAreOneBasedAndTheInitialViewGivesBrandsAndClassesOnly() {
        // Page "0" returns the same first row as page "1". Page "3" with size 1 lies past the two
        // items and comes back empty.
        assertEquals(Collections.singletonList("402"), list(null, null, null, "0", "1", null, null, null, null));
        assertEquals(Collections.singletonList("401"), list(null, null, null, "2", "1", null, null, null, null));
        assertTrue(list(null, null, null, "3", "1", null, null, null, null).isEmpty());

        // The "initview" view argument replaces item rows with one object that carries only brand
        // and class keys.
        JSONObject view = OlstoreItemHelper.getItemList("301", null, null, null, "1", "1", "initview", null, null, null,
                null).getJSONObject(0);
        assertEquals(new TreeSet<>(Arrays.asList("itembrands.id", "itembrands.name", "goodsclasssid.id",
                "goodsclasssid.name")), new TreeSet<>(view.keySet()));
        // The class keys use the spelling "goodsclasssid" as the helper produces it.
        assertEquals("Ware", view.getString("goodsclasssid.name"));
    }

    @Test
    void brandMenuHoldsTheBrandsOfTheStoreItemsInTheClass() {
        // A class id of 0 means no class filter; class 501 narrows the brands to 601 alone.
        assertEquals(new TreeSet<>(Arrays.asList(601L, 602L)), ids(OlstoreItemHelper.queryItemBrand(301L, 0L)));
        assertEquals(Collections.singleton(601L), ids(OlstoreItemHelper.queryItemBrand(301L, 501L)));
    }

    @Test
    void labelMenuHoldsTheLabelsOfTheStoreItemsInTheClassAndBrand() {
        DynamicObject old = DataStore.find("ocdbd_item_label", 702L);
        // Adds item 403 to label 702, so that label now covers two store items, 402 and 403.
        old.getDynamicObjectCollection("entryentity").addNew().set("item", 403L);
        SaveServiceHelper.save(new DynamicObject[]{old});
        assertEquals(new TreeSet<>(Arrays.asList(701L, 702L)), ids(OlstoreItemHelper.queryItemLable(301L, 0L, 0L)));
        // a label on two of the store's items is listed once
        assertEquals(2, OlstoreItemHelper.queryItemLable(301L, 0L, 0L).size());
        // A 0 for class or brand means that filter is off. Class 502 leaves label 701, and brand
        // 602 leaves label 702.
        assertEquals(Collections.singleton(701L), ids(OlstoreItemHelper.queryItemLable(301L, 502L, 0L)));
        assertEquals(Collections.singleton(702L), ids(OlstoreItemHelper.queryItemLable(301L, 0L, 602L)));
        // This lookup takes item ids only, with no store argument.
        assertEquals(Collections.singleton(702L), ids(OlstoreItemHelper.queryItemLableByItemList(Arrays.asList(402L, 403L))));
    }

    @Test
    void onlineSaleIsTheBSaleScopeOfTheItemBarcodeInTheStore() {
        // The arguments are store, barcode and item. A different store (302) or another barcode
        // and item pair (903 and 403) gives false.
        assertTrue(OlstoreItemHelper.isOlstoreSale(301L, 902L, 402L));
        assertFalse(OlstoreItemHelper.isOlstoreSale(301L, 903L, 403L));
        assertFalse(OlstoreItemHelper.isOlstoreSale(302L, 902L, 402L));
    }

    /** A coupon type whose goods rows are (type, field, id) triples. */
    private static DynamicObject ticketType(boolean allGoods, Object... rows) {
        // Builds an unsaved coupon type. rows.length must be a multiple of three, otherwise rows[i
        // + 1] or rows[i + 2] runs past the end.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketstype");
        type.set("isallgoods", allGoods);
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = type.getDynamicObjectCollection("tictgoodsentry").addNew();
            row.set("type", rows[i]);
            row.set((String) rows[i + 1], rows[i + 2]);
        }
        return type;
    }

    @Test
    void couponGoodsAreTheItemsEachRowTypeSelects() {
        // The result is the union over the rows: type "1" names item 403 directly, class 501 gives
        // 401, and label 702 gives 402.
        assertEquals(new TreeSet<>(Arrays.asList(401L, 402L, 403L)), new TreeSet<>(OlstoreItemHelper.getItemListByTicketType(
                ticketType(false, "1", "goods", 403L, "2", "goodsclassify", 501L, "4", "itemlabel", 702L))));
        // a brand on a goods row is not read; type 5 rows take brand, class and label
        assertEquals(new TreeSet<>(Arrays.asList(402L, 403L)), new TreeSet<>(OlstoreItemHelper.getItemListByTicketType(
                ticketType(false, "3", "brand", 602L, "1", "brand", 601L))));
        // A type "5" row filtered only by class 502 selects 401.
        assertEquals(Collections.singleton(401L), OlstoreItemHelper.getItemListByTicketType(
                ticketType(false, "5", "goodsclassify", 502L)));
        assertEquals(Collections.singleton(402L), OlstoreItemHelper.getItemListByTicketType(
                ticketType(false, "5", "itemlabel", 702L)));
        // With no rows and isallgoods false, the result is an empty set, not null.
        assertTrue(OlstoreItemHelper.getItemListByTicketType(ticketType(false)).isEmpty());
    }

    @Test
    void couponItemListShowsTheCouponGoodsOnSaleOnline() {
        // The arguments are coupon type, store, name filter, start and size; the single goods row
        // gives 401.
        assertEquals(Collections.singletonList("401"), itemIds(OlstoreItemHelper.getTicketItemList(
                ticketType(false, "1", "goods", 401L), 301L, null, 0, 10)));
        // With isallgoods true the goods row (401) is ignored, and the name filter "Cu" picks 402
        // from all store items.
        assertEquals(Collections.singletonList("402"), itemIds(OlstoreItemHelper.getTicketItemList(
                ticketType(true, "1", "goods", 401L), 301L, "Cu", 0, 10)));
        // goods that select nothing list no item
        assertNull(OlstoreItemHelper.getTicketItemList(ticketType(false, "2", "goodsclassify", 504L), 301L, "", 0, 10));
        // All goods plus a name that matches nothing also gives null rather than an empty list.
        assertNull(OlstoreItemHelper.getTicketItemList(ticketType(true), 301L, "Pot", 0, 10));
    }
}
