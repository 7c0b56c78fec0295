/*
 * Checks the promotion transfer helper, which turns the member's cart into a promotion request and
 * a text of matching plans for one cart line. queryPromotion takes the cart, a row index, store
 * and member, and a flag that prefixes each line with the activity name. buildPromotionParam puts
 * every known cart item in the request and marks the indexed item as the match material. The line
 * amounts are 2 x 10 = 20 for item 2101 and 50 for item 2102.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;

/**
 * The cart of member 1001 (gold level 951) at store 500 (org 100): 2 of item 2101 at 10 and 1 of
 * item 2102 at 50. Online plans of activity 年中促销 on all goods, in this order: 804 gives a gift
 * from 20, 805 gives 5 points from 10, 806 gives 2 gifts from 30.
 */
class OlstorePromotionTransferHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("olstore/member/promotion.json");
    }

    private static DynamicObjectCollection cart() {
        // Ordering by id makes row 0 item 2101 and row 1 item 2102, which the index arguments
        // below rely on.
        return QueryServiceHelper.query("ocpos_olscart", "itemid, itemname, unitid, auxptyid, qty, memberprice",
                new QFilter[0], "id");
    }

    @Test
    void promotionTextListsTheItemsPlansByRuleWithTheActivity() {
        // Plan 806 is not listed even though 2102 alone reaches 30, so only one gift plan shows
        // while 804 is present. With the flag off the activity prefix is dropped.
        assertEquals("年中促销：满20金额送1个赠品\n年中促销：满10金额送5积分\n",
                OlstorePromotionTransferHelper.queryPromotion(cart(), 0, 500L, 1001L, true));
        assertEquals("满20金额送1个赠品\n满10金额送5积分\n",
                OlstorePromotionTransferHelper.queryPromotion(cart(), 1, 500L, 1001L, false));
    }

    @Test
    void theFirstGiftPlanIsListedAfterAnotherPlan() {
        DataStore.delete("ocdpm_promote", 804L);
        // With 804 deleted, 806 becomes the listed gift plan and follows 805 in plan order.
        assertEquals("满10金额送5积分\n满30金额送2个赠品\n", OlstorePromotionTransferHelper.queryPromotion(cart(), 0, 500L, 1001L, false));
    }

    @Test
    void requestCarriesTheWholeCartAndMatchesTheIndexedItem() {
        CxPromotionRequestEntity request = OlstorePromotionTransferHelper.buildPromotionParam(cart(), 1, 500L, 1001L);
        // dbId carries store 500's org (100), and the member level is member 1001's gold level
        // 951.
        assertEquals("100", request.getDbId());
        assertEquals("500", request.getStoreId());
        assertEquals("951", request.getMemberLevelId());
        assertEquals(2, request.getMaterialEntries().size());
        assertEquals("2102", request.getMatchMaterial().getMaterialId());
    }

    @Test
    void anUnknownItemIsLeftOutOfTheRequest() {
        // With item 2102's record gone it is dropped from the material entries, so only 2101 is
        // sent.
        DataStore.delete("ocdbd_iteminfo", 2102L);
        CxPromotionRequestEntity request = OlstorePromotionTransferHelper.buildPromotionParam(cart(), 0, 500L, 1001L);
        assertEquals("2101", request.getMatchMaterial().getMaterialId());
        assertEquals(1, request.getMaterialEntries().size());
        // the water's 20 alone does not reach the gifts from 30
        assertEquals("满20金额送1个赠品\n满10金额送5积分\n", OlstorePromotionTransferHelper.queryPromotion(cart(), 0, 500L, 1001L, false));
    }
}
