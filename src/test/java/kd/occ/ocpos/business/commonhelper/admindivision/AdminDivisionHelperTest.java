/*
 * Checks AdminDivisionHelper's walk from an administrative division up its parent links. Before
 * each test, a three-level chain is saved: 44 at level 1, 4403 under it, and 440305 under that.
 * getParentDivision returns the records, and getParentDivisions returns the same chain as JSON.
 */
package kd.occ.ocpos.business.commonhelper.admindivision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocpos.business.StoreTest;

class AdminDivisionHelperTest extends StoreTest {

    @BeforeEach
    void divisions() {
        save("bd_admindivision", "id", 44L, "name", "广东省", "level", 1L);
        save("bd_admindivision", "id", 4403L, "name", "深圳市", "level", 2L, "parent", 44L);
        save("bd_admindivision", "id", 440305L, "name", "南山区", "level", 3L, "parent", 4403L);
    }

    @Test
    void divisionAndItsParentsUpToTheTop() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject division : AdminDivisionHelper.getParentDivision(440305L)) {
            ids.add(division.getPkValue());
        }

        // The list starts at the requested division and ends at the top one, which has no parent.
        assertEquals(Arrays.asList(440305L, 4403L, 44L), ids);
    }

    @Test
    void divisionsAsJsonWithIdNameAndLevel() {
        JSONArray divisions = (JSONArray) AdminDivisionHelper.getParentDivisions(4403L);

        assertEquals(2, divisions.size());
        JSONObject city = divisions.getJSONObject(0);
        assertEquals(4403L, city.getLongValue("id"));
        assertEquals("深圳市", city.getString("name"));
        // The record's level field appears in the JSON under the key levelId.
        assertEquals(2, city.getIntValue("levelId"));
        assertEquals("广东省", divisions.getJSONObject(1).getString("name"));
    }

    @Test
    void unknownDivisionGivesNoDivisions() {
        assertTrue(AdminDivisionHelper.getParentDivision(1L).isEmpty());
        // An unknown id gives an empty list from one method, but null rather than an empty array
        // from the other.
        assertNull(AdminDivisionHelper.getParentDivisions(1L));
    }
}
