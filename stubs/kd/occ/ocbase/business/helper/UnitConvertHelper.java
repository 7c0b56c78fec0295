// Replacement for the suite's ocbase UnitConvertHelper: converts a quantity between two units of a material from the store's unit conversions (bd_measureunitconv), rounded to the target unit's precision (bd_measureunits).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocpos.common.enums.PrecisionAccountEnum;

public class UnitConvertHelper {

    /**
     * The quantity in the target unit: srcQty * numerator / denominator of the conversion from the
     * source unit to the target unit (rate 1 for the same unit), rounded to the target unit's
     * precision and rounding rule. Zero when the units have no conversion.
     */
    public static BigDecimal calculateDestQty(BigDecimal srcQty, long materialId, long srcUnitId, long destUnitId) {
        if (srcQty == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal destQty;
        if (srcUnitId == destUnitId) {
            destQty = srcQty;
        } else {
            DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
            if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
                return BigDecimal.ZERO;
            }
            destQty = srcQty.multiply(conv.getBigDecimal("numerator"))
                    .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        }
        DynamicObjectCollection units = BaseDataServiceHelper.queryBaseData("bd_measureunits", 0L,
                new QFilter("id", "=", destUnitId), "id,precision,precisionaccount");
        if (units == null || units.isEmpty()) {
            return destQty;
        }
        DynamicObject unit = units.get(0);
        return destQty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
    }
}
