/*
 * Keeps a sale order delivery row's quantities consistent across its units. The sale unit quantity
 * is converted to the base unit first, and every other unit quantity is then derived from the base
 * quantity, never from the sale quantity. updateDeliveryMultiQuantities is the entry point when
 * the sale quantity changes. updateDeliveryOtherQuantities can be called on its own when only the
 * base quantity is known. A zero conversion result for a non-zero base quantity is taken as a
 * missing conversion and reported through the form view.
 */
package kd.occ.ocpos.common.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.UnitConvertHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * Quantities of a delivery row ({@code salesorderdelivery}) in its other units, converted through
 * the material's unit conversions.
 */
public class UnitTransferUtils {

    /**
     * From the row's quantity in its sale unit ({@code deliverunitid}), sets its base unit quantity
     * and from that its auxiliary and stock unit quantities.
     */
    public static void updateDeliveryMultiQuantities(IFormView view, DynamicObject deliveryEntity, BigDecimal qty) {
        long materialId = DynamicObjectUtil.getPkValue(deliveryEntity, "deliverymaterial");
        long unitId = DynamicObjectUtil.getPkValue(deliveryEntity, "deliverunitid");
        // The whole base unit record is kept, not just its id, because its name is needed for the
        // missing-conversion message.
        DynamicObject baseUnit = DynamicObjectUtil.getDynamicObject(deliveryEntity, "deliverybaseunit");
        long baseUnitId = DynamicObjectUtil.getPkValue(baseUnit);
        BigDecimal baseUnitQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
        // The base quantity is stored before the other units are derived, so the row holds it even
        // when a later conversion finds no relation.
        deliveryEntity.set("deliverybaseunitqty", baseUnitQty);
        updateDeliveryOtherQuantities(view, deliveryEntity, baseUnitQty, materialId, baseUnitId,
                DynamicObjectUtil.getString(baseUnit, "name"));
    }

    /**
     * From the row's base unit quantity, sets its auxiliary unit quantity (when it has an auxiliary
     * unit) and its stock unit quantity (when it has a stock unit; the base quantity itself when
     * the units have no conversion). A missing conversion is shown to the user.
     */
    public static void updateDeliveryOtherQuantities(IFormView view, DynamicObject deliveryEntity, BigDecimal baseUnitQty,
                                                     long materialId, long baseUnitId, String baseUnitName) {
        DynamicObject auxUnit = DynamicObjectUtil.getDynamicObject(deliveryEntity, "deliveryauxunit");
        long auxUnitId = DynamicObjectUtil.getPkValue(auxUnit);
        if (auxUnitId != 0L) {
            BigDecimal auxUnitQty = UnitConvertHelper.calculateDestQty(baseUnitQty, materialId, baseUnitId, auxUnitId);
            // A zero base quantity converts to zero, so only a zero from a non-zero base is
            // reported. The zero is still stored.
            if (auxUnitQty.signum() == 0 && baseUnitQty.signum() != 0) {
                showNoConversion(view, baseUnitName, DynamicObjectUtil.getString(auxUnit, "name"));
            }
            deliveryEntity.set("deliveryauxunitqty", auxUnitQty);
        }
        DynamicObject stockUnit = DynamicObjectUtil.getDynamicObject(deliveryEntity, "deliverystockunit");
        long stockUnitId = DynamicObjectUtil.getPkValue(stockUnit);
        if (stockUnitId != 0L) {
            BigDecimal stockUnitQty = UnitConvertHelper.calculateDestQty(baseUnitQty, materialId, baseUnitId, stockUnitId);
            if (stockUnitQty.signum() == 0) {
                if (baseUnitQty.signum() != 0) {
                    showNoConversion(view, baseUnitName, DynamicObjectUtil.getString(stockUnit, "name"));
                }
                // Unlike the auxiliary quantity, the stock quantity falls back to the base
                // quantity. For example, a base of 12 with no conversion gives a stock quantity of
                // 12, not 0.
                stockUnitQty = baseUnitQty;
            }
            deliveryEntity.set("deliverystockunitqty", stockUnitQty);
        }
    }

    private static void showNoConversion(IFormView view, String baseUnitName, String unitName) {
        // Without a view the missing conversion passes silently, and the quantities are still set.
        if (view != null) {
            NotificationUtil.showDefaultTipNotify(
                    String.format("基本单位%s与%s之间没有单位换算关系。", baseUnitName, unitName), view);
        }
    }
}
