/*
 * Checks how the listed goods rows of plan 806 decide which bill lines the plan takes. Each check
 * runs SaleorderPromotionHelper.matchPromotion on the fixed two-line REQUEST and turns the matched
 * detail into a goods sequence with BuildParamHelper.buildFilterGoodSeq. list() rewrites the
 * plan's single listed row and taken() reduces the result to that sequence, so each assertion
 * pairs one condition with the lines it takes. The setup switches on isofflinestoreprom for 806,
 * lowers rule 861 to a target the tray alone meets, and loads the brand and class records the
 * conditions refer to. Two MaterialConditionHelper checks are also called directly.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.ResPromotionEntity;

/** How a listed goods row of a plan takes a bill line: by item, class, brand, brand and class, inventory type. */
class MaterialConditionHelperTest extends StoreTest {

    /** A cup of brand 1301, class 1201 (under 1200), stock type 1401; a tray of brand 1302, class 1202, stock type 1402. */
    static final CxRequestEntity REQUEST = new CxRequestEntity("100", "501", "901", Collections.emptyList(), "951",
            "2024-06-15 10:00:00", Arrays.asList(
            new MaterialEntryEntity(0, "601", "茶杯", null, null, new BigDecimal("100.00"), new BigDecimal(2), "1301",
                    Arrays.asList("1201", "1200"), 0L, 1401L, false),
            new MaterialEntryEntity(1, "602", "茶盘", null, null, new BigDecimal("50.00"), BigDecimal.ONE, "1302",
                    Collections.singletonList("1202"), 0L, 1402L, false)), null);

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
        // The flag is needed for plan 806 to appear in sale order matching at all in these tests.
        change("ocdpm_promote", 806L, p -> p.set("isofflinestoreprom", true));
        // At 50 even the 50 tray line satisfies the amount, so taken() reflects only the goods
        // condition and not the threshold.
        change("ocdpm_promote_rule", 861L, r -> r.set("targetamount", new BigDecimal("50.00")));
        // Only these brand and class ids exist as records for the listed conditions to refer to.
        DataStore.loadJson("{\"mdr_item_brand\": [{\"id\": 1301}, {\"id\": 1302}],"
                + " \"mdr_item_class\": [{\"id\": 1200}, {\"id\": 1202}]}");
    }

    /** Plan 806 lists one goods row of these fields. */
    static void list(Object... fields) {
        change("ocdpm_promote", 806L, p -> {
            // Clearing first means each list() call leaves exactly one listed row, with nothing
            // carried over from the previous assertion.
            p.getDynamicObjectCollection("itemlistentry").clear();
            row(p, "itemlistentry", fields);
        });
    }

    /** The lines plan 806 takes; "" when it takes none. */
    static String taken() {
        // Plans other than 806 are ignored. If 806 did not match at all, the Optional is empty and
        // "" comes back, the same as when it took no line.
        return SaleorderPromotionHelper.matchPromotion(REQUEST).getResMultiPromotion().stream()
                .map(x -> x.getResPromotion()).filter(x -> "806".equals(x.getId())).findFirst()
                .map(ResPromotionEntity::getResPromotionDetail)
                .map(x -> BuildParamHelper.buildFilterGoodSeq(x.getMaterialEntries())).orElse("");
    }

    @Test
    void listedRowsTakeLinesByBrandClassOrBoth() {
        list("type", 3, "brandid", 1301L);
        assertEquals("1", taken());
        // Type 2 with class 1200 takes the cup, whose class list holds 1201 and 1200.
        list("type", 2, "itemclassid", 1200L);
        assertEquals("1", taken());
        list("type", 5, "brandid", 1302L);
        assertEquals("2", taken());
        // Type 5 with both a brand and a class needs both on one line. The cup has brand 1301 and
        // the tray has class 1202, so neither line is taken.
        list("type", 5, "brandid", 1301L, "itemclassid", 1202L);
        assertEquals("", taken());
    }

    @Test
    void lineWithoutBrandIsNotTakenByABrandOrUnitCondition() {
        MaterialEntity condition = new MaterialEntity();
        condition.setMaterialBrandId("1301");
        MaterialEntryEntity noBrand = new MaterialEntryEntity(2, "603", "茶叶", null, null, BigDecimal.TEN,
                BigDecimal.ONE, null, Collections.emptyList(), 0L, 1401L, false);
        // A null line brand answers false rather than throwing.
        assertFalse(MaterialConditionHelper.materialBrandEqual(condition, noBrand));
        assertFalse(MaterialConditionHelper.materialUnitEqual(condition, noBrand));
    }

    @Test
    void listedItemLimitedToStockTypesTakesOnlyLinesOfThoseTypes() {
        list("type", 1, "itemid", 601L);
        // Adds stock type 1402 to the listed cup row. The cup line is stock type 1401, so it is
        // not taken.
        change("ocdpm_promote", 806L, p -> row(p.getDynamicObjectCollection("itemlistentry").get(0), "invtype", "fbasedataid", 1402L));
        assertEquals("", taken());
        // The listed row now holds both 1402 and 1401, and one type equal to the line's 1401 is
        // enough for the cup to be taken.
        change("ocdpm_promote", 806L, p -> row(p.getDynamicObjectCollection("itemlistentry").get(0), "invtype", "fbasedataid", 1401L));
        assertEquals("1", taken());
    }
}
