/*
 * Checks UnitConvertHelper's rate between two units of a material, read from saved
 * bd_measureunitconv records, and the destination quantity derived from it. Before each test,
 * units 41 and 42 and a 41-to-42 conversion of 1/3 are saved. Unit 43 has no record.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/** Units: 41 piece (2 places, half up), 42 box of 3 pieces, 43 kg; material 900. */
class UnitConvertHelperTest extends StoreTest {

    private static final Long MATERIAL = 900L, PIECE = 41L, BOX = 42L, KG = 43L;

    @BeforeEach
    void units() {
        save("bd_measureunits", "id", PIECE, "precision", 2L, "precisionaccount", 1L);
        save("bd_measureunits", "id", BOX, "precision", 0L, "precisionaccount", 1L);
        save("bd_measureunitconv", "material", MATERIAL, "srcunit", PIECE, "desunit", BOX, "numerator", 1L, "denominator", 3L);
    }

    @Test
    void rateIsNumeratorOverDenominatorToTenPlaces() {
        // 1 divided by 3 is kept to ten places, giving 0.3333333333.
        assertEquals(new BigDecimal("0.3333333333"), UnitConvertHelper.getUnitRateConv(MATERIAL, PIECE, BOX));
    }

    @Test
    void rateOfTheSameUnitIsOneAndOfMissingUnitsOrConversionsZero() {
        // Equal units give one, although no 42-to-42 conversion is saved.
        assertEquals(BigDecimal.ONE, UnitConvertHelper.getUnitRateConv(MATERIAL, BOX, BOX));
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(null, PIECE, BOX));
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(MATERIAL, 0L, BOX));
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(MATERIAL, PIECE, null));
        // No 41-to-43 conversion exists, so the rate is zero rather than an error.
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(MATERIAL, PIECE, KG));
    }

    @Test
    void conversionWithZeroNumeratorOrDenominatorGivesRateZero() {
        // A zero numerator and a zero denominator both give rate zero, so no division by zero
        // reaches the caller.
        save("bd_measureunitconv", "srcunit", BOX, "desunit", KG, "numerator", 0L, "denominator", 1L);
        save("bd_measureunitconv", "srcunit", KG, "desunit", BOX, "numerator", 2L, "denominator", 0L);

        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(MATERIAL, BOX, KG));
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.getUnitRateConv(MATERIAL, KG, BOX));
    }

    @Test
    void destQtyIsConvertedThenRoundedToTheTargetUnit() {
        // 6 times 0.3333333333 gives 1.9999999998, which the box unit's 0 places, rounded half up,
        // turn into 2.
        assertEquals(new BigDecimal("2"), UnitConvertHelper.calculateDestQty(new BigDecimal("6"), MATERIAL, PIECE, BOX));
    }

    @Test
    void destQtyWithoutIdsOrConversionIsZero() {
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.calculateDestQty(new BigDecimal("6"), 0L, PIECE, BOX));
        // Compared by value, so a zero that carries decimal places still passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(UnitConvertHelper.calculateDestQty(new BigDecimal("6"), MATERIAL, PIECE, KG)));
    }
}
