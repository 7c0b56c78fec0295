/*
 * Removes the stock reservation of the bill named by the first inventory line and returns null, so
 * callers get no result map.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;
import java.util.Map;

import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public class SelfPickUpCancelOrder implements IOlStoreOperate {

    @Override
    public Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList) {

        // 取消预留
        long billId = inventoryVoList.get(0).getBillId();
        OlstoreInventoryHelper.reserveRemove(billId);

        return null;
    }
}
