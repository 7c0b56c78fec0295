/*
 * Tests saving a product evaluation. addEvaluateData takes a map of field values, saves an
 * ocpos_evaluatedata record and reports success with the new billId. The clock is pinned during
 * the test and reset afterwards, so evaluatetime can be compared exactly.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class OlstoreEvaluateDataHelperTest extends StoreTest {

    @AfterEach
    void clock() {
        TimeServiceHelper.setNow(null);
    }

    @Test
    void evaluationIsSavedEnabledAtServerTime() {
        Date now = DynamicObject.toDate("2024-05-06 07:08:09");
        TimeServiceHelper.setNow(now);
        Map<String, Object> data = new HashMap<>();
        data.put("billno", "SO-1");
        data.put("itemid", 401L);
        data.put("score", 5);
        data.put("evaluatedesc", "good tea");
        data.put("member", 7L);
        data.put("isanonymity", true);
        data.put("storeid", 301L);
        // The caller passes "0", but the saved record has enable "1", so the helper does not take
        // this value from the map.
        data.put("enable", "0");

        // The result map carries success and billId, the key used to reload the saved record.
        Map<String, Object> result = OlstoreEvaluateDataHelper.addEvaluateData(data);

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject saved = DataStore.find("ocpos_evaluatedata", result.get("billId"));
        assertEquals("SO-1", saved.getString("billno"));
        assertEquals(401L, saved.getLong("itemid"));
        assertEquals(5, saved.getInt("score"));
        assertEquals("good tea", saved.getString("evaluatedesc"));
        assertEquals(7L, saved.getLong("member"));
        assertEquals(true, saved.getBoolean("isanonymity"));
        assertEquals(301L, saved.getLong("storeid"));
        assertEquals("1", saved.getString("enable"));
        // evaluatetime comes from TimeServiceHelper, not from the input map.
        assertEquals(now, saved.getDate("evaluatetime"));
    }
}
