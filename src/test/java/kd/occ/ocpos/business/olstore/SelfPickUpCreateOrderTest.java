/*
 * Runs the self-pickup strategy for the createorder operation through SelfPickUpAddCartTest's
 * check and flags helpers. The result holds one map per item, keyed by item id plus "_0", and an
 * allItem map for the whole order. Item maps never carry the address flag. The tests compare each
 * map's flags and the message the helper builds from the item maps.
 */
package kd.occ.ocpos.business.olstore;

import static kd.occ.ocpos.business.olstore.SelfPickUpAddCartTest.check;
import static kd.occ.ocpos.business.olstore.SelfPickUpAddCartTest.flags;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/**
 * The stock of SelfPickUpAddCartTest: 2301 is in store 500, 2302 in warehouse 302 serving member
 * 1001's district, 2303 may be oversold there, 2304 has no rule; member 1002 has no address.
 */
class SelfPickUpCreateOrderTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
    }

    @Test
    void orderFlagsEachItemAndTheWholeOrder() {
        // Only 2301 is in the store, so allItem has N for the branch and goes on to the warehouse.
        // 2301's own warehouse flag is N, and the message is built from that item.
        Map<String, Object> result = check("createorder", 1001L, 2301L, 2302L);
        assertEquals("NYYNN", flags(result.get("allItem")));
        assertEquals("Y-YNN", flags(result.get("2301_0")));
        assertEquals("N-YNY", flags(result.get("2302_0")));
        assertEquals("商品2301没有库存，发货仓库没有即时库存", OlstoreInventoryHelper.parseMessageFromMultiInvMap(result));
    }

    @Test
    void allItemsInTheStoreEndTheCheck() {
        // With only 2301, everything is in the store. The map holds allItem plus the one item
        // entry, and allItem stops at Y.
        Map<String, Object> result = check("createorder", 1001L, 2301L);
        assertEquals(2, result.size());
        assertEquals("Y----", flags(result.get("allItem")));
    }

    @Test
    void noDefaultAddressOrAnItemWithoutRuleStopsTheOrder() {
        // A member without an address stops allItem after two flags. An item without a rule, 2304,
        // stops it after three, while 2302's entry still shows its rule.
        assertEquals("NN---", flags(check("createorder", 1002L, 2302L).get("allItem")));
        Map<String, Object> result = check("createorder", 1001L, 2302L, 2304L);
        assertEquals("NYN--", flags(result.get("allItem")));
        assertEquals("N-Y--", flags(result.get("2302_0")));
        assertEquals("N-N--", flags(result.get("2304_0")));
    }

    @Test
    void oversaleDoesNotStopTheOrderAndCountsOnlyWhenEveryItemHasIt() {
        // Only 2303 may be oversold, so allItem has N for oversale and goes on to the warehouse
        // check, which comes out N.
        Map<String, Object> result = check("createorder", 1001L, 2303L, 2302L);
        assertEquals("NYYNN", flags(result.get("allItem")));
        assertEquals("N-YYN", flags(result.get("2303_0")));
        assertEquals("N-YNY", flags(result.get("2302_0")));
    }
}
