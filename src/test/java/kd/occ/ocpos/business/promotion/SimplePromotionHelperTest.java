/*
 * Runs sale order promotion matching against plans loaded from a JSON fixture, changing one plan
 * or rule row per step through the shared change helper. Results are read in one of two ways: as
 * the failure reason for one plan, or through matched() as a sorted list of "id:goods sequence"
 * strings. Every change must happen before request() and matching run, and changes within one test
 * add up from one assertion to the next.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.reason;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/** Plans on given goods or on every single goods line, as sale order matching meets them. */
class SimplePromotionHelperTest extends StoreTest {

    /**
     * Reloading before each test means a plan altered in one test never leaks into another.
     */
    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
    }

    /** The goods sequence of each matched plan, by plan id. */
    static List<String> matched() {
        // Sorting makes the list independent of the matcher's output order, so get(2) below always
        // finds plan 805 after 801 and 802.
        return SaleorderPromotionHelper.matchPromotion(request()).getResMultiPromotion().stream()
                .map(x -> x.getResPromotion())
                .map(p -> p.getId() + ":" + BuildParamHelper.buildFilterGoodSeq(p.getResPromotionDetail().getMaterialEntries()))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void listedGoodsMissingFromTheBillAreNamedForEveryLine() {
        // With plan 802's listed item pointed at 603, no bill line matches it, so the reason
        // appears once for each of the bill's two lines, joined by a comma.
        change("ocdpm_promote", 802L, p -> p.getDynamicObjectCollection("itemlistentry").get(0).set("itemid", 603L));
        assertEquals("茶碗商品不匹配,茶碗商品不匹配", reason("802", request()));
    }

    @Test
    void amountPlansOnListedGoodsCountOnlyTheListedLines() {
        // Setting the offline-store flag is what lets plan 806 appear in the matched list.
        change("ocdpm_promote", 806L, p -> p.set("isofflinestoreprom", true));
        assertEquals(Arrays.asList("801:1,2", "802:1", "806:1"), matched());

        // Both rule rows are raised to 250, so no step of plan 806 can be met by the 200 on its
        // listed line.
        change("ocdpm_promote_rule", 861L, r -> r.set("targetamount", new BigDecimal("250.00")));
        change("ocdpm_promote_rule", 862L, r -> r.set("targetamount", new BigDecimal("250.00")));
        // the bill holds 250, but the listed cup only 200
        assertEquals("指定商品金额不足满减金额", reason("806", request()));
    }

    @Test
    void plansWithoutAThresholdNameTheBillLinesTheyCover() {
        // Adds promotion type 706 to the store so plan 801 can be switched to it. The test's name
        // says this type has no threshold.
        DataStore.loadJson("{\"ocdpm_promotetype\": [{\"id\": 706, \"number\": \"PM-026\"}]}");
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 706L));
        change("ocdpm_promote", 802L, p -> p.getDynamicObjectCollection("itemlistentry").get(0).set("itemid", 602L));
        // the tray is the bill's second line
        assertEquals(Arrays.asList("801:1,2", "802:2"), matched());
    }

    @Test
    void itemRangeOneWeighsEachLineByItsOwnGoods() {
        // Plan 805 is enabled first, and before the rule change it covers both lines.
        change("ocdpm_promote", 805L, p -> p.set("isofflinestoreprom", true));
        assertEquals("805:1,2", matched().get(2));

        // Item group 1 tests each line against the threshold on its own instead of summing the
        // lines.
        change("ocdpm_promote_rule", 851L, r -> r.set("itemgroup", 1));
        // the cup's 200 reaches 100, the tray's 50 does not
        assertEquals("805:1", matched().get(2));
    }
}
