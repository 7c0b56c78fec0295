/*
 * Contract for one online-store operation over inventory rows, returning a result map.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;
import java.util.Map;

import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public interface IOlStoreOperate {
    Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList);
}
