/*
 * Works out whether one item line can be supplied. It first tries the branch's own stock. Failing
 * that, it uses the member's default address to try warehouses near that district that have a
 * share-inventory rule. Each failed stage returns at once with the flags gathered so far, so keys
 * for stages never reached are absent. An over-sale result stops the flow before warehouse stock
 * is checked.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.olstore.NegativeSellResult;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public class SelfPickUpAddCart extends AbstractOlStoreOperate implements IOlStoreOperate {

	@Override
	public Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList) {

		Map<String, Object> resMap = new HashMap<>(16);
		// Expects a non-empty list: get(0) throws on an empty one, and any later elements are
		// ignored.
		OlStoreInventoryVO inventoryVO = inventoryVoList.get(0);
		long branchId = inventoryVO.getBranchId();
		long itemId = inventoryVO.getItemId();
		long materielId = inventoryVO.getMaterialId();
		long unitId = inventoryVO.getUnitId();
		BigDecimal unitQty = inventoryVO.getUnitQty();
		long baseUnitId = inventoryVO.getBaseUnitId();
		BigDecimal baseUnitQty = inventoryVO.getBaseUnitQty();
		long auxPtyId = inventoryVO.getAuxPtyId();
		String itemName = inventoryVO.getItemName();
		long memberId = inventoryVO.getMemberId();

		Date deliveryTime = inventoryVO.getDeliveryTime();

		DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(branchId, "ocdbd_channel", "saleorg");
		// The branch is loaded with only its saleorg field, and that sale org id scopes every
		// stock query below.
		long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");

		boolean hasImmediateInvInBranch = queryImmediateInvInBranch(saleOrgId, branchId, itemId, materielId, unitId,
				unitQty, baseUnitId, baseUnitQty, auxPtyId, itemName);
		if (hasImmediateInvInBranch) {
			resMap.put("hasImmediateInvInBranch", Boolean.TRUE);
			return resMap;
		}
		// Reached only when the branch cannot supply the line; the default address's district
		// decides which warehouses are searched.
		AddressVO defaultAddress = queryDefaultAddress(memberId);

		if (defaultAddress == null) {
			resMap.put("hasImmediateInvInBranch", Boolean.FALSE);
			resMap.put("hasDefaultAddress", Boolean.FALSE);
			return resMap;
		}

		long districtId = defaultAddress.getDistrictId();

		// A null or empty list means no warehouse near the district shares stock for this item, so
		// the result ends with hasShareInvRule false.
		List<JSONObject> stockJsonObjectList = queryStockByAddress(saleOrgId, branchId, itemId, districtId);
		if (CollectionUtils.isEmpty(stockJsonObjectList)) {
			resMap.put("hasImmediateInvInBranch", Boolean.FALSE);
			resMap.put("hasDefaultAddress", Boolean.TRUE);
			resMap.put("hasShareInvRule", Boolean.FALSE);

			return resMap;
		}
		//判断是否超卖，超卖则不返回库存仓库
		NegativeSellResult negativeSellResult = OlstoreInventoryHelper.queryNegativeSellInventory(branchId, itemId,
				districtId, deliveryTime, materielId, baseUnitId, unitId, baseUnitQty, unitQty);
        boolean hasOverSaleInv = negativeSellResult.getStatus();
        if (hasOverSaleInv) {
			resMap.put("hasImmediateInvInBranch", Boolean.FALSE);
			resMap.put("hasDefaultAddress", Boolean.TRUE);
			resMap.put("hasShareInvRule", Boolean.TRUE);
			resMap.put("hasOverSaleInv", Boolean.TRUE);
			return resMap;
        }

		// The stock list already found by address is passed in, so the warehouses are not looked
		// up a second time.
		boolean hasImmediateInvInWarehouse = queryImmediateInvInWarehouse(saleOrgId, branchId, itemId, materielId,
				unitId, unitQty, baseUnitId, baseUnitQty, auxPtyId, itemName, stockJsonObjectList);

		resMap.put("hasImmediateInvInBranch", Boolean.FALSE);
		resMap.put("hasDefaultAddress", Boolean.TRUE);
		resMap.put("hasShareInvRule", Boolean.TRUE);
		resMap.put("hasOverSaleInv", Boolean.FALSE);
		resMap.put("hasImmediateInvInWarehouse", hasImmediateInvInWarehouse);
		return resMap;
	}

}
