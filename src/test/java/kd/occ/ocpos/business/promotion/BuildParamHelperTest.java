/*
 * Exercises the sale order form's promotion upkeep, using the promotion fixture and a fixed clock.
 * Two calls are covered: BuildParamHelper.matchItemPromotion, which matches one goods line again,
 * and SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule, which runs after goods rows are
 * removed. Each test wraps sale order 900 in a FormView and edits its goodsentryentity collection
 * directly. It then calls the helper and reads back the promotionentity rows. The clock is set
 * before each test and cleared after it, so plan date windows always meet the same instant.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.column;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.saleOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/** The sale order form's side of matching: matching one goods line again, and what deleting lines does. */
class BuildParamHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
        // Every date check on a plan compares against this one instant, so results do not depend
        // on when the suite runs.
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-06-15 10:00:00"));
    }

    @AfterEach
    void releaseClock() {
        // Null hands TimeServiceHelper back to the real time, so the fixed instant does not leak
        // into later tests.
        TimeServiceHelper.setNow(null);
    }

    @Test
    void matchItemPromotionSkipsGiftLinesButPointsAtTheRealRows() {
        FormView view = new FormView(saleOrder());
        DynamicObjectCollection goods = view.getModel().getDataEntity(true).getDynamicObjectCollection("goodsentryentity");
        DynamicObject gift = goods.addNew();
        gift.set("goodsid", 602L);
        gift.set("ispresent", true);
        goods.add(0, goods.remove(2));

        // After the move, index 2 is the tray.
        BuildParamHelper.matchItemPromotion(view, goods, 2);

        DynamicObject whole = view.getModel().getDataEntity(true).getDynamicObjectCollection("promotionentity").get(0);
        assertEquals("801", whole.getString("promotionid"));
        assertEquals("2,3", whole.getString("promotiongoodseq"));
    }

    @Test
    void deletingALineDropsAWholeBillPromotionItNoLongerReaches() {
        // With rule 811's target at 250, the bill stops reaching plan 801 once the tray is gone.
        // Re-matching therefore drops the row instead of narrowing it.
        change("ocdpm_promote_rule", 811L, r -> r.set("targetamount", new BigDecimal("250.00")));
        FormView view = new FormView(saleOrder());
        DynamicObject bill = view.getModel().getDataEntity(true);
        // The goods row is removed before the call, and its former index, 1, is passed in the
        // array.
        bill.getDynamicObjectCollection("goodsentryentity").remove(1);

        SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule(view, new int[]{1});
        assertEquals(0, bill.getDynamicObjectCollection("promotionentity").size());
    }

    @Test
    void deletingALineMovesTheLaterLinesUpAndDeletingAllClearsThePromotions() {
        // A target of 50 lets the 50 tray line reach rule 811 on its own after the cup is deleted.
        change("ocdpm_promote_rule", 811L, r -> r.set("targetamount", new BigDecimal("50.00")));
        FormView view = new FormView(saleOrder());
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("goodsentryentity");
        goods.remove(0);
        SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule(view, new int[]{0});
        assertEquals(Collections.singletonList("1"), column(bill.getDynamicObjectCollection("promotionentity"), "promotiongoodseq"));

        // With no goods left, the same call empties promotionentity instead of keeping stale rows.
        goods.clear();
        SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule(view, new int[]{0});
        assertEquals(0, bill.getDynamicObjectCollection("promotionentity").size());
    }
}
