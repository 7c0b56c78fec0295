/*
 * Holds one IOlStoreOperate chosen by OperateFactory from an operation name; execute forwards the
 * inventory list and returns its map.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;
import java.util.Map;

import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public class ExecuteContext {
    private IOlStoreOperate operate;

    public ExecuteContext() {
    }

    public ExecuteContext(String operation) {
        operate = OperateFactory.getOperate(operation);
    }

    public Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList){
        return operate.execute(inventoryVoList);
    }


}
