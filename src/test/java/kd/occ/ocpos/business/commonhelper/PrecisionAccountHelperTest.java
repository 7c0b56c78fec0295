/*
 * Checks how PrecisionAccountHelper.dealWithprecision rounds a quantity to the places of a saved
 * measure unit, following that unit's precisionaccount rule. The unit is reached four ways: a
 * model field on an entry row, a header field when the row index is -1, a unit id, or the unit
 * record itself.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.occ.ocpos.business.StoreTest;

/** precisionaccount: 1 half up, 2 down, 3 up. */
class PrecisionAccountHelperTest extends StoreTest {

    @Test
    void quantityOfAnEntryRowTakesThePrecisionOfItsUnit() {
        DataModel model = new DataModel("ocpos_saleorder");
        model.createNewEntryRow("goodsentryentity");
        // Row 0 gets a unit with zero places, so reading the wrong row would give 1 instead of
        // 1.23.
        model.setValue("unit", unit(0, 2), 0);
        model.createNewEntryRow("goodsentryentity");
        model.setValue("unit", unit(2, 2), 1);

        // Row 1's unit has 2 places and rule 2 (down), so 1.239 is cut to 1.23 rather than rounded
        // to 1.24.
        assertEquals(new BigDecimal("1.23"), PrecisionAccountHelper.dealWithprecision(model, "unit", 1, new BigDecimal("1.239")));
    }

    @Test
    void rowIndexMinusOneReadsTheUnitOnTheHeader() {
        DataModel model = new DataModel("bd_material");
        model.setValue("baseunit", unit(1, 3));

        // One place with rule 3 (up): 1.21 becomes 1.3, where half up would give 1.2.
        assertEquals(new BigDecimal("1.3"), PrecisionAccountHelper.dealWithprecision(model, "baseunit", -1, new BigDecimal("1.21")));
    }

    @Test
    void quantityOfAUnitIdTakesThePrecisionOfThatUnit() {
        assertEquals(new BigDecimal("1.24"), PrecisionAccountHelper.dealWithprecision((Long) unit(2, 3).getPkValue(), new BigDecimal("1.231")));
    }

    @Test
    void unknownOrNoUnitLeavesTheQuantity() {
        BigDecimal qty = new BigDecimal("1.2345");
        assertEquals(qty, PrecisionAccountHelper.dealWithprecision(0L, qty));
        assertEquals(qty, PrecisionAccountHelper.dealWithprecision(99L, qty));
        assertEquals(qty, PrecisionAccountHelper.dealWithprecision((DynamicObject) null, qty));
        DataModel model = new DataModel("ocpos_saleorder");
        model.createNewEntryRow("goodsentryentity");
        // The new row's unit was never set, so the model path also returns the quantity unrounded.
        assertEquals(qty, PrecisionAccountHelper.dealWithprecision(model, "unit", 0, qty));
    }

    @Test
    void quantityOfAUnitRecordRoundsByItsRule() {
        assertEquals(new BigDecimal("1.24"), PrecisionAccountHelper.dealWithprecision(unit(2, 1), new BigDecimal("1.235")));
        assertEquals(new BigDecimal("1.23"), PrecisionAccountHelper.dealWithprecision(unit(2, 2), new BigDecimal("1.239")));
        assertEquals(new BigDecimal("1.24"), PrecisionAccountHelper.dealWithprecision(unit(2, 3), new BigDecimal("1.231")));
    }

    /**
     * Both values are stored as Long, and the returned record carries the generated id that the
     * id-based test reads.
     */
    private static DynamicObject unit(int precision, int precisionAccount) {
        return save("bd_measureunits", "precision", (long) precision, "precisionaccount", (long) precisionAccount);
    }
}
