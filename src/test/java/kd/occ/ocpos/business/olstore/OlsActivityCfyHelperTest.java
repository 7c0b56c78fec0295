/*
 * Checks OlsActivityCfyHelper.getActivityPic, which returns the picture of an activity that
 * applies to a store and an item, or an empty string when none applies. Tests edit activity
 * records through DataStore.raw, and the next helper call reads the edited values. Whether an
 * activity applies depends on its store, its item list or class list, its enable flag and its
 * activitystatus.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlsActivityCfyHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    @Test
    void pictureOfTheActiveActivityListingTheItem() {
        // Store 301's active activity lists item 401 but not 402.
        assertEquals("tea.gif", OlsActivityCfyHelper.getActivityPic(301L, 401L));
        assertEquals("", OlsActivityCfyHelper.getActivityPic(301L, 402L));
    }

    @Test
    void anActivityForAllButTheListedItemLeavesThatItemOut() {
        // With itemselected set to 2, the listed items are excluded: listed item 401 loses the
        // picture and unlisted item 403 gains it.
        DataStore.raw("ocpos_olsactivitycfg", 1701L).set("itemselected", "2");
        assertEquals("", OlsActivityCfyHelper.getActivityPic(301L, 401L));
        assertEquals("tea.gif", OlsActivityCfyHelper.getActivityPic(301L, 403L));
    }

    @Test
    void activitiesApplyByStoreClassEnableAndStatus() {
        // a store's own activity for all its items
        assertEquals("houhai.gif", OlsActivityCfyHelper.getActivityPic(302L, 402L));
        // a listed item class, once the activity is active
        assertEquals("", OlsActivityCfyHelper.getActivityPic(301L, 403L));
        // Activity 1703 covers item 403 through its item class, but applies only once
        // activitystatus is 1 and only while it stays enabled.
        DataStore.raw("ocpos_olsactivitycfg", 1703L).set("activitystatus", "1");
        assertEquals("ware.gif", OlsActivityCfyHelper.getActivityPic(301L, 403L));
        DataStore.raw("ocpos_olsactivitycfg", 1703L).set("enable", "0");
        assertEquals("", OlsActivityCfyHelper.getActivityPic(301L, 403L));
        // A null store or a null item gives an empty string rather than an error.
        assertEquals("", OlsActivityCfyHelper.getActivityPic(null, 401L));
        assertEquals("", OlsActivityCfyHelper.getActivityPic(301L, null));
    }
}
