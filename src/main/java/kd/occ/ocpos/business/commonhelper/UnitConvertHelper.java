/*
 * Computes unit conversion rates and converts quantities between units of measure for a material.
 * getUnitRateConv looks up the material's conversion record through the base-data service and
 * divides numerator by denominator to 10 decimal places. calculateDestQty multiplies a source
 * quantity by that rate and passes the result to PrecisionAccountHelper for the target unit's
 * precision. Missing ids, a missing record or a failed lookup all give a zero rate instead of an
 * exception.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    private static final Log log = LogFactory.getLog(UnitConvertHelper.class);

    /**
     * 源单位转为目标单位之间的换算
     * @param materialId 物料id
     * @param srcUnitId  源单位
     * @param desUnitId  目标单位
     * @return
     * @Descptiong:行上的单位换算率，换算率使用10位作为精度
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        // Missing or zero ids give a zero rate. Equal units return 1 without any lookup.
        if (materialId == null || srcUnitId == null || srcUnitId == 0 || desUnitId == null || desUnitId == 0) {
            unitRate = BigDecimal.ZERO;
        } else if (srcUnitId.longValue() == desUnitId.longValue()) {
            unitRate = BigDecimal.ONE;
        } else {
            try {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    // Example: numerator 12 and denominator 1 give 12.0000000000. A zero
                    // denominator makes divide throw, and the catch below turns that into a zero
                    // rate.
                    unitRate = (new BigDecimal(muConv.getInt("numerator")))
                            .divide(new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
                }
            } catch (Exception e) {
                // 异常捕获
                log.error(String.format("单位换算接口调用时出现异常 - 参数 源单位id:%s 目标单位id:%s 物料id：%s", srcUnitId, desUnitId, materialId), e);
            }
        }
        // Reached when no record is found, when its numerator is zero, or when the lookup threw.
        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }
        return unitRate;
    }

    /**
     * 根据源单位和目标单位换算目标单位计量数量
     * @param srcQty 源单据明细计量数量
     * @param materialId 物料id
     * @param srcUnitId 源单位
     * @param desUnitId 目标单位
     * @return
     * @Descptiong: 行上的目标单位的数量 = 计算得到的结果进行目标单位的精度处理
     */
    public static BigDecimal calculateDestQty(BigDecimal srcQty, Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        // Any non-positive id leaves the rate null, so the result stays zero.
        if (materialId > 0 && srcUnitId > 0 && desUnitId > 0) {
            unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
        }
        BigDecimal destQty = BigDecimal.ZERO;
        if (unitRate != null) {
            // 设置单位换算率的精度为10，而且采用四舍五入的方式进行处理
            unitRate = unitRate.setScale(10, RoundingMode.HALF_UP);
            // Example: srcQty 2 at rate 12 gives 24 before target-unit rounding. A zero rate from
            // the lookup gives zero.
            destQty = srcQty.multiply(unitRate);
            // 按目标单位的精度处理
            destQty = PrecisionAccountHelper.dealWithprecision(desUnitId.longValue(), destQty);
        }
        return destQty;
    }
}
