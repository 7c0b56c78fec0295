/*
 * Reserves stock for a sale order when reservation is switched on for the sale org of the order's
 * sale branch. It returns null, so callers get no result map.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public class SelfPickUpReserve extends AbstractOlStoreOperate implements IOlStoreOperate {

    @Override
    public Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList) {
        DynamicObject posSaleOrderReserveDyn = inventoryVoList.get(0).getDynamicObject();

        DynamicObject branchDyn =
            DynamicObjectUtils.getDynamicObject(posSaleOrderReserveDyn, "salebranchid");

        // The sale org comes from the order's salebranchid reference, not from the ids on the
        // inventory line.
        long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");

        QFilter filter = new QFilter("saleorgid", "=", saleOrgId);
        // 是否启用预留来源单据 预留
        DynamicObject[] customerParamDynArr =
            BusinessDataServiceHelper.load("ocdbd_customer_params", "isinvreserve", filter.toArray());

        // When no parameter record exists for the sale org, nothing is reserved. When several
        // exist, only the first is consulted.
        if (!(customerParamDynArr.length < 1)) {
            // 配置是否开启预留功能
            boolean isEnableReserve = customerParamDynArr[0].getBoolean("isinvreserve");
            if (isEnableReserve) {
                // 库存预留
                OlstoreInventoryHelper.reserve(posSaleOrderReserveDyn);
            }
        }

        return null;
    }

}
