/*
 * Exercises whole-bill plan 801 through sale order matching: it checks which lines count toward
 * the plan's amount or piece threshold. It also checks the failure reason returned when a step is
 * missed. Each test starts from the reloaded fixture and changes plan or rule rows before it
 * builds the request.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.reason;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.request;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.request.ResPromotionEntity;

/** Whole-bill plans (plan 801, all goods) as sale order matching meets them. */
class WholePromotionHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
    }

    @Test
    void excludedGoodsLeaveTheWholeBillAmount() {
        // Adds an exclusion row of type 1 for item 601, which takes the cup out of the whole-bill
        // amount.
        change("ocdpm_promote", 801L, p -> row(p, "exitemlistentry", "extype", 1, "exitemid", 601L));
        // only the tray's 50 is left against the first step of 100
        assertEquals("整单商品金额不足满减金额", reason("801", request()));

        change("ocdpm_promote_rule", 811L, r -> r.set("targetamount", new BigDecimal("50.00")));
        ResPromotionEntity whole = SaleorderPromotionHelper.matchPromotion(request()).getResMultiPromotion().get(0).getResPromotion();
        assertEquals("801", whole.getId());
        assertEquals("2", BuildParamHelper.buildFilterGoodSeq(whole.getResPromotionDetail().getMaterialEntries()));
    }

    @Test
    void quantityPlansCountThePiecesOfTheWholeBill() {
        // Switching plan 801 to type 705 makes the rule's targetqty the threshold instead of
        // targetamount.
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 705L));
        change("ocdpm_promote_rule", 811L, r -> r.set("targetqty", 4));
        change("ocdpm_promote_rule", 812L, r -> r.set("targetqty", 5));
        assertEquals("整单商品件数不足满减件数", reason("801", request()));

        // A step of 4 fails and a step of 3 passes, so the bill holds three pieces in all.
        change("ocdpm_promote_rule", 811L, r -> r.set("targetqty", 3));
        assertNull(reason("801", request()));
    }
}
