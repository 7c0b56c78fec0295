/*
 * Exercises the amount and quantity thresholds that decide whether a plan's rule is reached. They
 * are seen through the reasons SaleorderPromotionHelper.matchPromotion gives for unmatched plans
 * on the standard request of a cup 100 x 2 and a tray 50 x 1. Each test edits rules 811, 861 or
 * 862, or plans 801 or 806, with change() and then asks for the reason again; null means the plan
 * matched. The setup lifts rule 812 to 900, out of reach, so plan 801 depends on rule 811 alone.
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

/** The amount and quantity thresholds of PromotionCalcHelper, as sale order matching meets them. */
class PromotionCalcHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
        // plan 801 keeps one step, 100
        change("ocdpm_promote_rule", 812L, r -> r.set("targetamount", new BigDecimal("900.00")));
    }

    @Test
    void amountStepWithQuantityControlAlsoNeedsTheMinimumPieces() {
        change("ocdpm_promote_rule", 811L, r -> {
            // With quantity control on, minqty becomes a second condition beside the amount.
            r.set("isqtycontrol", true);
            r.set("minqty", 4);
        });
        // 250 reaches 100, but the bill holds 3 pieces
        assertEquals("整单商品金额不足满减金额", reason("801", request()));
        // At 3, the bill's 2 cups and 1 tray meet the minimum.
        change("ocdpm_promote_rule", 811L, r -> r.set("minqty", 3));
        // matched, and by the step it reached
        assertEquals("811", SaleorderPromotionHelper.matchPromotion(request()).getResMultiPromotion().stream()
                .filter(x -> "801".equals(x.getResPromotion().getId())).findFirst().get().getResPromotion().getPromoteRuleId());
    }

    @Test
    void controlledDiscountQuantityKeepsTheStepPriceUnderTheRetailPrice() {
        change("ocdpm_promote", 806L, p -> {
            // Plan 806 is turned on for sale order matching.
            p.set("isofflinestoreprom", true);
            // A listed quantity of 2 on the cup row is what the step amount is divided by.
            p.getDynamicObjectCollection("itemlistentry").get(0).set("qty", 2);
        });
        // Rule 862 is put out of reach so that only rule 861 is weighed.
        change("ocdpm_promote_rule", 862L, r -> r.set("targetamount", new BigDecimal("900.00")));
        change("ocdpm_promote_rule", 861L, r -> {
            // iscontrolqty compares the step amount, spread over the listed pieces, with the
            // line's retail price.
            r.set("iscontrolqty", true);
            r.set("targetamount", new BigDecimal("150.00"));
        });
        // 150 for the 2 listed cups is 75 a cup, under the cup's 100
        assertNull(reason("806", request()));
        // 250 over 2 cups is 125 a cup, above the cup's 100, so plan 806 is left out.
        change("ocdpm_promote_rule", 861L, r -> r.set("targetamount", new BigDecimal("250.00")));
        assertEquals("指定商品金额不足满减金额", reason("806", request()));
    }

    @Test
    void controlledDiscountQuantityWithoutAListedQuantityStillNeedsTheTargetAmount() {
        change("ocdpm_promote", 806L, p -> p.set("isofflinestoreprom", true));
        change("ocdpm_promote_rule", 862L, r -> r.set("targetamount", new BigDecimal("900.00")));
        // The listed row has no qty, so the plain target applies. The listed cups' 200 is short of
        // 800.
        change("ocdpm_promote_rule", 861L, r -> {
            r.set("iscontrolqty", true);
            r.set("targetamount", new BigDecimal("800.00"));
        });
        assertEquals("指定商品金额不足满减金额", reason("806", request()));
        // At 100, the cups' 200 reaches the step.
        change("ocdpm_promote_rule", 861L, r -> r.set("targetamount", new BigDecimal("100.00")));
        assertNull(reason("806", request()));
    }

    @Test
    void controlledDiscountQuantityWithoutAListedQuantityStillNeedsTheTargetPieces() {
        // Type 705 makes plan 801 compare pieces (targetqty) instead of amounts.
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 705L));
        change("ocdpm_promote_rule", 811L, r -> {
            r.set("iscontrolqty", true);
            r.set("targetqty", 4);
        });
        // the bill holds 3 pieces
        assertEquals("整单商品件数不足满减件数", reason("801", request()));
        change("ocdpm_promote_rule", 811L, r -> r.set("targetqty", 3));
        assertNull(reason("801", request()));
    }

    @Test
    void stepPriceOfATargetWithoutDecimalsIsWorkedToTheCent() {
        change("ocdpm_promote", 806L, p -> {
            p.set("isofflinestoreprom", true);
            // A listed quantity of 3 equals the single line's 3 pieces.
            p.getDynamicObjectCollection("itemlistentry").get(0).set("qty", 3);
        });
        change("ocdpm_promote_rule", 861L, r -> {
            r.set("iscontrolqty", true);
            // The target is written with scale 0. The expected match relies on the per-piece price
            // being worked to two decimals, not to whole units.
            r.set("targetamount", new BigDecimal("100"));
        });
        // 100 over 3 cups is 33.34, under the cup's 33.50
        assertNull(reason("806", request("901", "2024-06-15 10:00:00", SaleorderPromotionHelperTest.line(0, "601", "33.50", 3, false))));
    }

    @Test
    void quantityLadderIsMetByAnyOfItsSteps() {
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 705L));
        change("ocdpm_promote_rule", 811L, r -> {
            // Two ladder rows, 5 and 3. The bill's 3 pieces reach the 3 row.
            row(r, "subentryentity", "ladtargetqty", 5);
            row(r, "subentryentity", "ladtargetqty", 3);
        });
        assertNull(reason("801", request()));
        // With the second row at 4, no ladder row is within 3 pieces.
        change("ocdpm_promote_rule", 811L, r -> r.getDynamicObjectCollection("subentryentity").get(1).set("ladtargetqty", 4));
        assertEquals("整单商品件数不足满减件数", reason("801", request()));
    }
}
