/*
 * Checks stock availability and reads member data for online-store operations through platform
 * business services. Both inventory checks build JSON request rows and send them in one batch to
 * SharedInventoryService matchDistributionWarehouse. The branch check first looks up the branch's
 * delivery warehouse. The warehouse check uses warehouses that the caller passes in. The rule
 * lookup sends sale org, branch, item and district to MatchDistributionRulesService and returns
 * what it gets back. No state is kept between calls.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.enums.InvStatusEnum;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.util.CommonUtils;

public class AbstractOlStoreOperate {
    protected boolean queryImmediateInvInBranch(long saleOrgId, long branchId, long itemId, long materialId, long unitId, BigDecimal unitQty,
        long baseUnitId, BigDecimal baseUnitQty, long auxPtyId, String itemName){
        // 查询分支发货仓的即时库存，判断是否有库存
        boolean hasImmediateInvInBranch = false;
        // 获取分支发货仓
        QFilter filter = CommonUtils.buildCommonFilter();
        filter.and("ownerchannelid", "=", branchId);
        filter.and("isdelivery", "=", "1");
        // Loads one warehouse owned by the branch and flagged isdelivery 1, on top of the common
        // filter. Only its ERP stock org and ERP warehouse ids are read.
        DynamicObject channelWareHouseDyn = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "erpstockorgid_id,erpwarehouseid_id", filter.toArray());
        // If no delivery warehouse is found, no service call is made and false is returned.
        if (!ObjectUtils.isEmpty(channelWareHouseDyn)) {
            // 调用服务判断即时库存
            List<JSONObject> jsonParamList = new ArrayList<>(1);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("stockOrgId", channelWareHouseDyn.getLong("erpstockorgid_id"));
            jsonParam.put("warehouseId", channelWareHouseDyn.getLong("erpwarehouseid_id"));
            jsonParam.put("saleOrgId", saleOrgId);
            jsonParam.put("saleChannelID", branchId);
            jsonParam.put("itemid", itemId);
            jsonParam.put("materialId", materialId);
            jsonParam.put("unitId", unitId);
            jsonParam.put("unitQty", unitQty);
            jsonParam.put("baseUnitID", baseUnitId);
            jsonParam.put("baseUnitQty", baseUnitQty);
            jsonParam.put("auxPtyID", auxPtyId);
            // The item name goes under customerKey, and queryImmediateInvInWarehouse sends the
            // same key set.
            jsonParam.put("customerKey", itemName);
            jsonParamList.add(jsonParam);
            List<JSONObject> immediateInventoryList = (List<JSONObject>) DispatchServiceHelper.invokeBizService(
                    "occ", "ococic", "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonParamList});
            // Only the first result row is checked, and its invstatus must equal the name of
            // InvStatusEnum.MATCH. An empty or null result gives false.
            if (!CollectionUtils.isEmpty(immediateInventoryList)
                    && InvStatusEnum.MATCH.getName().equals(immediateInventoryList.get(0).get("invstatus"))) {
                hasImmediateInvInBranch = true;
            }
        }
        return hasImmediateInvInBranch;
    }

    protected AddressVO queryDefaultAddress(long memberId){
        // 查询会员默认地址
        JSONObject jsonRes = OlstoreMemberHelper.queryDefaultAddressByUserId(memberId);
        // When the member service reports success, the first address in its data list is returned.
        // Otherwise the result is null.
        if ((Boolean) jsonRes.get("success")) {
            List<AddressVO> addressList = (List<AddressVO>) jsonRes.get("data");
            return addressList.get(0);
        }
        return null;
    }

    protected boolean queryImmediateInvInWarehouse(long saleOrgId, long branchId, long itemId, long materialId, long unitId, BigDecimal unitQty,
        long baseUnitId, BigDecimal baseUnitQty, long auxPtyId, String itemName, List<JSONObject> stockJsonObjectList) {
        boolean hasImmediateInvInWarehouse = false;
        // Builds one request row per supplied warehouse. Each row repeats the item and quantity
        // fields and adds that warehouse's stockOrgId, warehouseId and distributionModeId. An
        // empty input list still makes the call, with an empty batch.
        List<JSONObject> jsonObjectList = new ArrayList<>(stockJsonObjectList.size());
        for (JSONObject stockJsonObject : stockJsonObjectList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("saleOrgId", saleOrgId);
            jsonObject.put("saleChannelID", branchId);
            jsonObject.put("itemid", itemId);
            jsonObject.put("materialId", materialId);
            jsonObject.put("unitId", unitId);
            jsonObject.put("unitQty", unitQty);
            jsonObject.put("baseUnitID", baseUnitId);
            jsonObject.put("baseUnitQty", baseUnitQty);
            jsonObject.put("auxPtyID", auxPtyId);
            jsonObject.put("customerKey", itemName);
            jsonObject.put("stockOrgId", stockJsonObject.getLong("stockOrgId"));
            jsonObject.put("warehouseId", stockJsonObject.getLong("warehouseId"));
            jsonObject.put("distributionModeId", stockJsonObject.getLong("distributionModeId"));
            jsonObjectList.add(jsonObject);
        }
        List<JSONObject> immediateInventoryList = (List<JSONObject>) DispatchServiceHelper.invokeBizService(
                "occ", "ococic", "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonObjectList});
        // Returns true as soon as any result row has invstatus "1", otherwise false. Unlike the
        // branch check, every row can be checked, not just the first.
        for (JSONObject jsonObject : immediateInventoryList) {
            if ("1".equals(jsonObject.get("invstatus"))) {
                hasImmediateInvInWarehouse = true;
                break;
            }
        }
        return hasImmediateInvInWarehouse;
    }

    /**
     * Sends a single request row in which the branch goes under saleChannelId and the district
     * under adminDivisionId. Note that this key spelling differs from the inventory requests. The
     * service's list is returned unchanged.
     */
    protected List<JSONObject> queryStockByAddress(long saleOrgId, long branchId, long itemId, long districtId){
        List<JSONObject> jsonObjectList = new ArrayList<>(1);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("saleOrgId", saleOrgId);
        jsonObject.put("saleChannelId", branchId);
        jsonObject.put("itemId", itemId);
        jsonObject.put("adminDivisionId", districtId);
        jsonObjectList.add(jsonObject);
        List<JSONObject> resultJsonList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
                "MatchDistributionRulesService", "matchDistributionRules", new Object[]{jsonObjectList});
        return resultJsonList;
    }

}
