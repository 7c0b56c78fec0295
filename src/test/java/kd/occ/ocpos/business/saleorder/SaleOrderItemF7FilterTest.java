/*
 * Drives SaleOrderItemF7Filter.beforeItemF7Filter with a real BasedataEdit and one shared
 * ListShowParameter, then checks what the filter left behind. The checks cover the list's filters,
 * the list's custom parameters, form ids and multi-select flag, any tips on the view, and whether
 * the event was cancelled. The filters are run as a query against the rows loaded from
 * orders.json, so the tests check which records they actually let through. JUnit creates a new
 * instance for each test method, so the list and view start empty in every test.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Store 300 sells goods 900 (barcodes 910 and 912, not audited) and 901 (barcode 911) in currency
 * 1; goods 901 belongs to another org. Searches need 3 characters (a Chinese one counts 2).
 */
class SaleOrderItemF7FilterTest extends StoreTest {

    /**
     * Every event built by select gets this same list, so filters and parameters from several
     * calls in one test build up on it. aTooShortOrEmptySearchIsCancelled relies on this to show
     * that cancelled searches add no filter.
     */
    private final ListShowParameter list = new ListShowParameter();

    /**
     * Wraps a new, unsaved sale order; tips the filter raises are collected here and read back in
     * the catalogue test.
     */
    private final FormView view = new FormView(BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder"));

    @BeforeEach
    void loadContents() {
        load("saleorder/db/orders.json");
    }

    /**
     * Builds the event for an operation ("click" opens the list, "getLookUpList" is a typed
     * search). It then runs the filter with org ORG_ID, store 300, currency 1, the flag true,
     * values 21 and 22 (seen later as the organization and userid parameters), and goods 900. A
     * null text leaves the edit with no search filter at all.
     */
    private BeforeF7SelectEvent select(String method, String fieldKey, String typed) {
        BasedataEdit edit = new BasedataEdit(fieldKey);
        edit.setSearchFilter(typed == null ? null : new QFilter("number", "like", typed));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, list, method);
        SaleOrderItemF7Filter.beforeItemF7Filter(e, view, ORG_ID, 300L, 1L, fieldKey, true, 21L, 22L, 900L);
        return e;
    }

    /** Ids of the entity's records that pass the list's filters. */
    private List<Long> listed(String entity) {
        List<Long> ids = new ArrayList<>();
        // The list's QFilters are turned into a query, so the result is the set of ids the filter
        // admits among the loaded rows, in query order.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void openingTheGoodsListShowsTheStoresGoodsOfTheOrgAndPassesTheSaleContext() {
        select("click", "goodsid", null);
        // Goods 901 is sold by the store but belongs to another org, so only 900 is listed.
        assertEquals(Arrays.asList(900L), listed("ocdbd_iteminfo"));
        assertEquals(300L, list.getCustomParam("channel"));
        assertEquals(true, list.getCustomParam("itemck"));
        assertEquals(21L, list.getCustomParam("organization"));
        assertEquals(22L, list.getCustomParam("userid"));
        assertFalse(list.isMultiSelect());
    }

    @Test
    void theItemsFieldOpensThePosItemListForManyGoods() {
        select("click", "itemids", null);
        assertEquals("ocpos_listf7_items", list.getFormId());
        assertEquals("ocdbd_iteminfo_pos", list.getBillFormId());
        assertTrue(list.isMultiSelect());
    }

    @Test
    void aSearchListsTheMatchingGoodsOfTheStoreAndOrgWithTheirSaleContents() {
        assertFalse(select("getLookUpList", "goodsid", "abc#冰箱").isCancel());
        assertEquals(Arrays.asList(900L), listed("ocdbd_iteminfo"));
        // The sale contents of the found goods are handed to the list as a collection parameter;
        // the loaded data yields two of them.
        assertEquals(2, ((Collection<?>) list.getCustomParam("ocdbd_itemsalecontent")).size());
        assertFalse(list.isMultiSelect());
    }

    @Test
    void aSearchOnTheItemsFieldUsesThePosItemListWithoutSaleContext() {
        select("getLookUpList", "itemids", "6909");
        assertEquals(Arrays.asList(900L), listed("ocdbd_iteminfo"));
        assertEquals("ocpos_listf7_items", list.getFormId());
        assertTrue(list.getListFilterParameter().getFilter() != null);
        // Unlike opening the goodsid list, a search on itemids passes itemck false and
        // organization 0.
        assertEquals(false, list.getCustomParam("itemck"));
        assertEquals(0L, list.getCustomParam("organization"));
        assertFalse(list.isMultiSelect());
    }

    @Test
    void aTooShortOrEmptySearchIsCancelled() {
        assertTrue(select("getLookUpList", "goodsid", "ab").isCancel());
        assertTrue(select("getLookUpList", "itemids", "abc#").isCancel());
        assertTrue(select("getLookUpList", "goodsid", null).isCancel());
        // After three cancelled searches the shared list still holds no QFilters, so a cancelled
        // search adds nothing to it.
        assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void aSearchWithoutSaleContentsTellsToKeepTheCatalogueAndIsCancelled() {
        assertTrue(select("getLookUpList", "goodsid", "洗衣机").isCancel());
        // This is the exact tip text the filter posts to the view when the goods found have no
        // sale contents.
        assertEquals(Arrays.asList("请先维护商品经营目录。"), view.getTipNotifications());
        assertNull(list.getCustomParam("ocdbd_itemsalecontent"));
    }

    @Test
    void aBarcodeSearchListsAuditedBarcodesOfTheStoreForTheGoods() {
        // An empty text is not cancelled on the barcode field, unlike a null text on goodsid. Of
        // goods 900's barcodes 910 and 912, only the audited 910 is listed.
        assertFalse(select("getLookUpList", "barcode", "").isCancel());
        assertEquals(Arrays.asList(910L), listed("ocdbd_item_barcode"));
    }
}
