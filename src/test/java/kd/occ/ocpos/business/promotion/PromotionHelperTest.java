/*
 * Covers PromotionHelper's lookups of ocdbd_market_promote records and its F7 list dialog.
 * promotion() saves a record with an enable flag and start and end times, and the clock is fixed
 * before each test and released after. Whether a promotion is "running now" is therefore decided
 * against a single instant. The dialog test reads the ListShowParameter the view recorded as
 * shown.
 */
package kd.occ.ocpos.business.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class PromotionHelperTest extends StoreTest {

    @BeforeEach
    void fixClock() {
        // Start and end times of the saved records are compared against this instant.
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-06-15 10:00:00"));
    }

    @AfterEach
    void releaseClock() {
        TimeServiceHelper.setNow(null);
    }

    static void promotion(long id, String enable, String start, String end) {
        // The name is built from the id, so getContentById can be checked by name.
        save("ocdbd_market_promote", "id", id, "name", "促销" + id, "enable", enable,
                "starttime", DynamicObject.toDate(start), "endtime", DynamicObject.toDate(end));
    }

    @Test
    void getAllPromotionListGivesTheEnabledPromotionsRunningNow() {
        // With no records the list is null, not empty.
        assertNull(PromotionHelper.getAllPromotionList());

        promotion(1L, "1", "2024-06-01", "2024-06-30");
        // Record 2 is within its dates but not enabled.
        promotion(2L, "0", "2024-06-01", "2024-06-30");
        // Record 3 ends exactly at the fixed instant and is left out, so the end time is
        // exclusive.
        promotion(3L, "1", "2024-05-01", "2024-06-15 10:00:00");
        assertEquals(Collections.singletonList(1L), PromotionHelper.getAllPromotionList().stream()
                .map(x -> x.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void getContentByIdGivesThePromotionOrNull() {
        promotion(1L, "1", "2024-06-01", "2024-06-30");
        assertEquals("促销1", PromotionHelper.getContentById("1").getString("name"));
        // An id with no record gives null.
        assertNull(PromotionHelper.getContentById("2"));
    }

    @Test
    void showF7PageOpensAModalListOfAuditedEnabledRecordsThatAnswersThePlugin() {
        FormView view = new FormView(new DataModel("ocpos_saleorder"));
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        PromotionHelper.showF7Page(view, plugin, "ocdbd_market_promote", "promote");

        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("ocdbd_market_promote", list.getBillFormId());
        assertEquals(ShowType.Modal, list.getOpenStyle().getShowType());
        assertTrue(list.isMultiSelect());
        QFilter filter = list.getListFilterParameter().getQFilters().get(0);
        // The filter accepts status C with enable 1 and refuses status A.
        assertTrue(filter.test(Map.of("status", "C", "enable", "1")::get));
        assertFalse(filter.test(Map.of("status", "A", "enable", "1")::get));
        // The close callback goes back to the plugin given, with the action id passed in.
        assertSame(plugin, list.getCloseCallBack().getPlugin());
        assertEquals("promote", list.getCloseCallBack().getActionId());
    }
}
