/*
 * Drives OlstoreInventoryHelper's self-pickup strategy for items put into the cart of a member at
 * store 500 and reports which stock checks ran. check builds the item list and parameters, runs
 * the strategy and returns its result map. flags turns a map into a five-letter code. The
 * create-order and select-property tests reuse both helpers. The checks stop early: Y for store
 * stock, or N for address or rule, leaves the later flags absent.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Store 500 (org 100) keeps its own stock in warehouse 301: 5 of item 2301. Rules send items 2301,
 * 2302 and 2303 to the district 900 of member 1001's default address from warehouse 302, which
 * holds 5 of item 2302; item 2303 may be oversold there. Member 1002 has no address.
 */
class SelfPickUpAddCartTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
    }

    /** Adds one of the item (material = item - 300) to the cart of the member at store 500. */
    static Map<String, Object> check(String operation, long memberId, long... itemIds) {
        // Every item gets unit and base unit 3 and auxiliary property 0. Its name is built from
        // the item id, which is how stock messages name it.
        JSONArray items = new JSONArray();
        for (long itemId : itemIds) {
            JSONObject item = new JSONObject();
            item.put("itemid", itemId);
            item.put("materielid", itemId - 300L);
            item.put("unitid", 3L);
            item.put("baseunitid", 3L);
            item.put("auxptyid", 0L);
            item.put("itemname", "商品" + itemId);
            items.add(item);
        }
        return OlstoreInventoryHelper.executeInventoryStrategy(
                OlstoreInventoryHelper.createSelfPickupParam(operation, 500L, memberId, items));
    }

    /** Y, N or - (absent) for each of the five stock flags, in the order they are checked. */
    @SuppressWarnings("unchecked")
    static String flags(Object result) {
        // The cast is unchecked because the create-order results pass nested maps typed as Object.
        Map<String, Object> map = (Map<String, Object>) result;
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"hasImmediateInvInBranch", "hasDefaultAddress", "hasShareInvRule",
                "hasOverSaleInv", "hasImmediateInvInWarehouse"}) {
            // For example, a map with only hasImmediateInvInBranch false gives N----; a true value
            // gives Y and a missing key gives -.
            text.append(map.containsKey(key) ? (Boolean) map.get(key) ? "Y" : "N" : "-");
        }
        return text.toString();
    }

    @Test
    void stockInTheStoreEndsTheCheck() {
        // Item 2301 is in store 500's own stock, so the result holds the branch flag alone.
        Map<String, Object> result = check("addcart", 1001L, 2301L);
        assertEquals(1, result.size());
        assertEquals("Y----", flags(result));
    }

    @Test
    void withoutStoreStockTheAddressDistrictsWarehouseIsChecked() {
        // Item 2302 is missing in the store but held by warehouse 302 for district 900. Deleting
        // balance record 97 turns the warehouse flag from Y to N.
        assertEquals("NYYNY", flags(check("addcart", 1001L, 2302L)));
        DataStore.delete("im_inv_realbalance", 97L);
        assertEquals("NYYNN", flags(check("addcart", 1001L, 2302L)));
    }

    @Test
    void noDefaultAddressOrNoRuleStopsTheCheck() {
        // Member 1002 has no default address, so the check stops after two flags. Item 2304 has no
        // rule for the district, so it stops after three.
        assertEquals("NN---", flags(check("addcart", 1002L, 2302L)));
        assertEquals("NYN--", flags(check("addcart", 1001L, 2304L)));
    }

    @Test
    void oversaleEndsTheCheckBeforeTheWarehouse() {
        // Item 2303 may be oversold, so Y for oversale ends the check and the warehouse flag is
        // never set.
        assertEquals("NYYY-", flags(check("addcart", 1001L, 2303L)));
    }
}
