/*
 * Checks stock for every line of an order and collects the answers in one map. Each line gets its
 * own flag map under the key itemId_auxPtyId, for example item 1001 with aux 0 gives "1001_0". The
 * map also holds an "allItem" map whose flags are true only when every line's flag is true. The
 * stages run in a fixed order (branch stock, default address, share rules, over-sale, warehouse
 * stock), and later stages write into the maps the first stage creates. The call returns early
 * after the branch, address or share-rule stage.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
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
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

public class SelfPickUpCreateOrder extends AbstractOlStoreOperate implements IOlStoreOperate {

    @Override
    public Map<String, Object> execute(List<OlStoreInventoryVO> inventoryVoList) {

        // The extra slot leaves room for the "allItem" entry alongside one entry per line.
        HashMap<String, Object> itemAuxInvMap = new HashMap<>(inventoryVoList.size() + 1);

        long memberId = inventoryVoList.get(0).getMemberId();

        long branchId = inventoryVoList.get(0).getBranchId();
        DynamicObject branchDyn = BusinessDataServiceHelper.loadSingle(branchId, "ocdbd_channel", "saleorg");
        long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");

        // Must run first: it creates the per-line maps and the "allItem" map that every later
        // stage casts and writes into.
        queryImmediateInvInBranch(itemAuxInvMap, inventoryVoList, saleOrgId, branchId);
        // 查询全单的信息
        Map<String, Boolean> allItemInvMap = (Map<String, Boolean>) itemAuxInvMap.get("allItem");
        // Unboxed directly, so the list must have been non-empty for the "allItem" map to exist.
        boolean hasImmediateInvInBranch = allItemInvMap.get("hasImmediateInvInBranch");
        if (hasImmediateInvInBranch) {
            // 门店有立即库存
            return itemAuxInvMap;
        }

        // Sets hasDefaultAddress on the "allItem" map only, not on the per-line maps.
        AddressVO defaultAddress = queryDefaultAddress(itemAuxInvMap, memberId);

        if (defaultAddress == null) {
            // 如果无门店库存 且用户没有设置默认地址
            return itemAuxInvMap;
        }

        long districtId = defaultAddress.getDistrictId();

        // Fills hasShareInvRule, which the next line unboxes, so this call must come before that
        // read.
        queryStockByAddress(itemAuxInvMap, saleOrgId, branchId, inventoryVoList, districtId);

        boolean hasShareInvRuleAllItem = allItemInvMap.get("hasShareInvRule");
        if (!hasShareInvRuleAllItem) {
            // 该收货地址周边无存在共享库存策略的仓库
            return itemAuxInvMap;
        }

        // Over-sale flags are recorded per line and for the whole order but do not end the flow;
        // the warehouse check below runs either way.
        queryOverSaleInv(itemAuxInvMap, inventoryVoList, districtId);

        queryImmediateInvInWarehouse(itemAuxInvMap, saleOrgId, branchId, districtId, inventoryVoList);

        return itemAuxInvMap;
    }

    /**
     * Marks each line with whether any warehouse near the district shares stock for its item. The
     * order-level flag is an AND over lines: if line A has a rule and line B has none, "allItem"
     * gets false.
     */
    private void queryStockByAddress(HashMap<String, Object> itemAuxInvMap, long saleOrgId, long branchId,
        List<OlStoreInventoryVO> inventoryVoList, long districtId) {

        // 1、查询库存来源策略
        boolean hasShareInvRuleAllItem = true;

        for (OlStoreInventoryVO inventoryVO : inventoryVoList) {
            long itemId = inventoryVO.getItemId();
            long auxPtyId = inventoryVO.getAuxPtyId();

            // 1.1、查询每种商品存在共享库存策略的仓库
            List<JSONObject> jsonObjects = super.queryStockByAddress(saleOrgId, branchId, inventoryVO.getItemId(), districtId);

            // The per-line map was created by the branch stage under the same itemId_auxPtyId key.
            // Two lines with the same key share one map, so the later line's flag overwrites the
            // earlier one's.
            Map invMap = (HashMap)itemAuxInvMap.get(itemId + "_" + auxPtyId);
            boolean hasShareInvRule = CollectionUtils.isEmpty(jsonObjects) ? false : true;

            invMap.put("hasShareInvRule", hasShareInvRule);

            // Starts from true, so one line without a rule makes the whole order false.
            hasShareInvRuleAllItem = hasShareInvRuleAllItem && hasShareInvRule;

        }
        // 1.3、如果商品没有共享库存策略，则订单不能共享库存
        Map allItemInvMap = (Map)itemAuxInvMap.get("allItem");
        allItemInvMap.put("hasShareInvRule", hasShareInvRuleAllItem);

    }

    /**
     * Repeats the warehouse search per line, then asks whether those warehouses can deliver the
     * line's quantity at once. It records each answer on the line and ANDs them into "allItem".
     * With an empty list, nothing is written.
     */
    private void queryImmediateInvInWarehouse(HashMap<String, Object> itemAuxInvMap, long saleOrgId, long branchId,
        long districtId, List<OlStoreInventoryVO> inventoryVoList) {

        // 1、查询库存来源策略
        boolean hasImmediateInvInWarehouseAllItem = true;
        if (!CollectionUtils.isEmpty(inventoryVoList)) {

            for (OlStoreInventoryVO inventoryVO : inventoryVoList) {
                long itemId = inventoryVO.getItemId();
                long materialId = inventoryVO.getMaterialId();
                long unitId = inventoryVO.getUnitId();
                BigDecimal unitQty = inventoryVO.getUnitQty();
                long baseUnitId = inventoryVO.getBaseUnitId();
                BigDecimal baseUnitQty = inventoryVO.getBaseUnitQty();
                String itemName = inventoryVO.getItemName();
                long auxPtyId = inventoryVO.getAuxPtyId();

                // 1.1、查询每种商品存在共享库存策略的仓库
                List<JSONObject> jsonObjects = super.queryStockByAddress(saleOrgId, branchId, itemId, districtId);

                // 1.2、查询共享库存中是否有立即送达的库存
                boolean hasImmediateInvInWarehouse = super.queryImmediateInvInWarehouse(saleOrgId, branchId, itemId,
                    materialId, unitId, unitQty, baseUnitId, baseUnitQty, auxPtyId, itemName, jsonObjects);

                Map<String, Object> booleanMap = (Map<String, Object>)itemAuxInvMap.get(itemId + "_" + auxPtyId);
                booleanMap.put("hasImmediateInvInWarehouse", hasImmediateInvInWarehouse);

                hasImmediateInvInWarehouseAllItem = hasImmediateInvInWarehouseAllItem && hasImmediateInvInWarehouse;
            }
            Map<String, Boolean> allItemInvMap = (Map<String, Boolean>)itemAuxInvMap.get("allItem");
            allItemInvMap.put("hasImmediateInvInWarehouse", hasImmediateInvInWarehouseAllItem);
        }

    }

    /**
     * Stores each line's over-sale status and ANDs them into "allItem", so the order flag is true
     * only if every line over-sells.
     */
    private void queryOverSaleInv(HashMap<String, Object> itemAuxInvMap, List<OlStoreInventoryVO> inventoryVoList,
        long districtId) {

        // 查询仓库是否有超卖库存

        boolean hasOverSaleInvAllItem = true;
        for (OlStoreInventoryVO inventoryVO : inventoryVoList) {
            // Uses each line's own branch id, not the branch id used by the other stages.
            long branchId = inventoryVO.getBranchId();
            long itemId = inventoryVO.getItemId();
            long materielId = inventoryVO.getMaterialId();
            long unitId = inventoryVO.getUnitId();
            BigDecimal unitQty = inventoryVO.getUnitQty();
            long baseUnitId = inventoryVO.getBaseUnitId();
            BigDecimal baseUnitQty = inventoryVO.getBaseUnitQty();
            long auxPtyId = inventoryVO.getAuxPtyId();
            Date deliveryTime = inventoryVO.getDeliveryTime();

            NegativeSellResult negativeSellResult = OlstoreInventoryHelper.queryNegativeSellInventory(branchId, itemId,
                districtId, deliveryTime, materielId, baseUnitId, unitId, baseUnitQty, unitQty);
            Map<String, Object> booleanMap = (Map<String, Object>)itemAuxInvMap.get(itemId + "_" + auxPtyId);
            booleanMap.put("hasOverSaleInv", negativeSellResult.getStatus());

            hasOverSaleInvAllItem = hasOverSaleInvAllItem && negativeSellResult.getStatus();
        }
        Map<String, Object> allItemInvMap = (Map<String, Object>)itemAuxInvMap.get("allItem");
        allItemInvMap.put("hasOverSaleInv", hasOverSaleInvAllItem);

    }

    /**
     * Records on "allItem" whether the member's default address was found. It returns the first
     * address on success and null otherwise.
     */
    private AddressVO queryDefaultAddress(HashMap<String, Object> itemAuxInvMap, long memberId) {

        JSONObject jsonRes = OlstoreMemberHelper.queryDefaultAddressByUserId(memberId);

        // The reply's success value is cast and unboxed, so it must be present.
        if ((boolean)jsonRes.get("success")) {
            Map<String, Object> allItemInvMap = (Map<String, Object>)itemAuxInvMap.get("allItem");
            allItemInvMap.put("hasDefaultAddress", Boolean.TRUE);
            List<AddressVO> addressList = (List<AddressVO>)jsonRes.get("data");
            // A successful reply is expected to carry at least one address, since get(0) throws on
            // an empty list.
            return addressList.get(0);
        } else {
            Map<String, Object> allItemInvMap = (Map<String, Object>)itemAuxInvMap.get("allItem");
            allItemInvMap.put("hasDefaultAddress", Boolean.FALSE);
            return null;
        }
    }

    /**
     * 查询门店是否有现货，库存是否够
     * 
     * @param itemAuxInvMap
     * @param inventoryVoList
     * @param saleOrgId
     * @param branchId
     */
    private void queryImmediateInvInBranch(HashMap<String, Object> itemAuxInvMap,
        List<OlStoreInventoryVO> inventoryVoList, long saleOrgId, long branchId) {

        // 1、查询门店是否有现货，库存是否够
        boolean hasImmediateInvInBranchAllItem = true;
        // With an empty list, the "allItem" map is never created, and the later reads of it in
        // execute would fail.
        if (!CollectionUtils.isEmpty(inventoryVoList)) {
            for (OlStoreInventoryVO inventoryVO : inventoryVoList) {
                // Each line gets a fresh map keyed by item and aux property, and later stages add
                // their flags to it.
                Map invMap = new HashMap(16);
                boolean hasImmediateInvInBranch = super.queryImmediateInvInBranch(saleOrgId, branchId,
                    inventoryVO.getItemId(), inventoryVO.getMaterialId(), inventoryVO.getUnitId(),
                    inventoryVO.getUnitQty(), inventoryVO.getBaseUnitId(), inventoryVO.getBaseUnitQty(),
                    inventoryVO.getAuxPtyId(), inventoryVO.getItemName());
                invMap.put("itemName", inventoryVO.getItemName());
                invMap.put("hasImmediateInvInBranch", hasImmediateInvInBranch);
                itemAuxInvMap.put(inventoryVO.getItemId() + "_" + inventoryVO.getAuxPtyId(), invMap);
                // An AND over lines: if two of three lines are in stock and one is not, the
                // order-level flag is false.
                hasImmediateInvInBranchAllItem = hasImmediateInvInBranchAllItem && hasImmediateInvInBranch;
            }
            HashMap<String, Boolean> allItemInvMap = new HashMap<>(16);
            allItemInvMap.put("hasImmediateInvInBranch", hasImmediateInvInBranchAllItem);
            itemAuxInvMap.put("allItem", allItemInvMap);
        }
    }

    /**
     * Looks up item details for a customer. Data is returned only when the reply code is "0000"
     * and the data array is non-empty.
     */
    private JSONObject getItemInfo(String itemId, String auxptyId, long customerId) {

        String appendStr = OlstoreUtil.buildItemParamAppendStr();

        JSONObject returnData = OlstoreItemHelper.getItemDetail(String.valueOf(customerId), "0", itemId, appendStr);

        if ("0000".equals(returnData.get("code").toString()) && returnData.getJSONArray("data").size() > 0) {
            JSONArray products = returnData.getJSONArray("data");
            // A single product is returned as is, without checking its ids against the ones asked
            // for.
            if (products.size() == 1) {
                return products.getJSONObject(0);
            } else if (products.size() > 1) {
                // With several products, the first whose itemid and auxptyid strings both match is
                // returned, or null if none match.
                List<JSONObject> list = JSONObject.parseArray(products.toJSONString(), JSONObject.class);
                JSONObject itemInfo = list.stream().filter(
                    p -> p.getString("itemid").equals(itemId) && p.getString("auxptyid").equals(auxptyId))
                    .findFirst().orElse(null);

                return itemInfo;
            }
        }
        return null;
    }

}
