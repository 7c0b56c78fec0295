/*
 * Checks and reserves stock for online-store sales by building JSON request objects and passing
 * them to the ococic business services through DispatchServiceHelper, or to a shared
 * OlstoreInventoryProcessor. getSaleOrgIdByChannelId resolves the sale organisation that most
 * builders put into their requests. getDistributionRules feeds getNegativeSellInventory and
 * queryImmediateInvInWarehouse. queryConfirmOrderInventory and deliveryInventoryCheckInItemDetail
 * combine these per item: the over-sale policy is tried first, then warehouse stock.
 * queryConfirmOrderInventory then saves the order and either occupies over-sale policies or
 * reserves stock. The parseMessage methods turn flag maps into user messages, and the create
 * methods build value objects for executeInventoryStrategy.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.enums.InvStatusEnum;
import kd.occ.ocbase.common.util.CalendarUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.olstore.NegativeSellResult;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every member is static, so the class holds no per-call state beyond the shared processor and
 * logger below.
 */
@SdkDeprecated
public class OlstoreInventoryHelper {
    /**
     * A single processor instance is shared by every call to getDivisionIdByLatLng,
     * searchDistributionWarehouse, queryInventory, reserve and reserveRemove.
     */
    private static final OlstoreInventoryProcessor processer = new OlstoreInventoryProcessor();

    /**
     * Only getDeliveryParams writes to this logger.
     */
    private static Log logger = LogFactory.getLog(OlstoreInventoryHelper.class);

    /**
     * 获取物料库存信息
     *
     * @param materialId
     * @return
     */
    public static DynamicObject getMaterialInventoryInfo(long materialId){
        // Matches the inventory-info record whose masterid is the material id. Only enableserial
        // is loaded, so callers should read no other property from the result.
        QFilter qFilter = new QFilter("masterid", "=", materialId);
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "enableserial", qFilter.toArray());
    }

    /**
     * 物料上是否启用序列号
     *
     * @param materialId
     * @return
     */
    public static boolean getEnableSerial(long materialId){
        DynamicObject materialInventoryInfo = getMaterialInventoryInfo(materialId);
        // When no inventory-info record exists, serial numbers count as disabled rather than
        // raising an error.
        if(materialInventoryInfo != null){
            return materialInventoryInfo.getBoolean("enableserial");
        }
        return false;
    }

    /**
     * 构建库存参数
     *
     * @param itemInfo        商品信息
     * @param saleOrgId       零售组织
     * @param branchId        渠道
     * @param erpStockOrgid   库存组织
     * @param erpWarehouseId  仓库
     * @param invtypeId       库存类型
     * @param qty             数量
     * @return
     */
    public static List<JSONObject> buildInventoryParam(
            JSONObject itemInfo,
            long saleOrgId,
            long branchId,
            long erpStockOrgid,
            long erpWarehouseId,
            long invtypeId,
            BigDecimal qty) {
        // Builds one request object. The same qty goes into both unitQty and baseUnitQty with no
        // conversion, and customerKey is fixed at 0. Collections.singletonList returns an
        // immutable list, so callers cannot append further requests to it.
        JSONObject inventoryParam = new JSONObject();
        inventoryParam.put("saleOrgId", saleOrgId);
        inventoryParam.put("saleChannelID", branchId);
        inventoryParam.put("itemId", itemInfo.getLong("itemid"));
        inventoryParam.put("materialId", itemInfo.getLong("materielid"));
        inventoryParam.put("auxPtyID", itemInfo.getLong("auxptyid"));
        inventoryParam.put("unitId", itemInfo.getLong("unitid"));
        inventoryParam.put("unitQty", qty);
        inventoryParam.put("baseUnitID", itemInfo.getLong("baseunitid"));
        inventoryParam.put("baseUnitQty", qty);
        inventoryParam.put("invtypeid", invtypeId);
        inventoryParam.put("stockOrgId", erpStockOrgid);
        inventoryParam.put("warehouseId", erpWarehouseId);
        inventoryParam.put("customerKey", 0);
        return Collections.singletonList(inventoryParam);
    }



    /**
     * 通过经纬度获取行政辖区
     *
     * @param latitude    纬度
     * @param longitude   经度
     * @return
     */
    public static JSONObject getDivisionIdByLatLng(String latitude, String longitude) {
        // Delegates to the shared processor; the result shape is whatever the processor returns.
        return processer.getDivisionIdByLatLng(latitude, longitude);
    }

    /**
     * 构建获取分销仓配送参数
     *
     * @param itemInfo         商品信息
     * @param branchId         渠道
     * @param curDistrictId    用户当前位置所属辖区
     * @param qty              数量
     * @return
     */
    public static Map<String, Object> getDeliveryParams(JSONObject itemInfo,long saleOrgId, long branchId, long curDistrictId, BigDecimal qty,Date deliveryDate,long invtypeId) {
        logger.info("获取配送参数,itemInfo:" + itemInfo + ",branchId:" + branchId + ",curDistrictId:" + curDistrictId + ",qty:" + qty);
        QFilter qFilterBranch = new QFilter("id", "=", branchId);
        // Key spellings differ between builders in this class (saleChannelID here, saleChannelId
        // in getDistributionRules, itemid in the immediate-inventory builders). Copy keys from a
        // builder that targets the same service rather than normalising them.
        Map<String, Object> params = new HashMap<>(16);
        // The index is always 0, because each call describes a single item.
        params.put("index",0);
        params.put("saleOrgId",saleOrgId);
        params.put("saleChannelID", branchId);
        params.put("itemId", itemInfo.getLong("itemid"));
        params.put("adminDivisionId", curDistrictId);
        params.put("materialId", itemInfo.getLong("materielid"));
        params.put("baseUnitID", itemInfo.getLong("baseunitid"));
        params.put("baseUnitQty", qty);
        params.put("unitId", itemInfo.getLong("unitid"));
        params.put("unitQty", qty);
        params.put("deliveryDate",deliveryDate);
        params.put("auxPtyID", itemInfo.getLong("auxptyid"));
        // bizdate is the time the map is built and is independent of deliveryDate.
        params.put("bizdate", new Date());
        params.put("invtypeid",invtypeId);
        return params;
    }

    /**
     * 查找库存需要的拉取分销仓信息
     */
    public static DynamicObject getIdsFromOcocicWareHouse(long customerId) {
        // Only a warehouse owned by the channel with status C, enabled and marked for delivery
        // qualifies.
        QFilter filter = new QFilter("ownerchannelid", "=", customerId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("isdelivery", "=", "1");
        // Only the two id fields are loaded. The DynamicObject is returned as it is, so callers
        // must handle a null when no warehouse matches.
        DynamicObject result = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "erpstockorgid.id, erpwarehouseid.id", new QFilter[] {filter});
        return result;
    }

    /**
     * 配送规则核对并获取配送仓信息
     *
     * @param jsonObjList 构建配送规则参数
     * @return
     */
    public static List<JSONObject> searchDistributionWarehouse(List<JSONObject> jsonObjList) {
        // Thin delegate to the processor, which also backs queryInventory.
        return processer.searchDistributionWarehouse(jsonObjList);
    }

    /**
     * 查询商品库存
     *
     * @param jsonObject  商品信息
     * @param customerId  渠道ID
     * @param districtId  市场ID
     * @return
     */
    public static Long queryInventory(JSONObject jsonObject, Long customerId, Long districtId) {
        // Builds a single request for one unit of the item. The quantity is fixed at 1 in both
        // unit and base unit, so the call asks whether at least one unit is available, not whether
        // a given amount is.
        List<JSONObject> params = new ArrayList<>();
        JSONObject param = new JSONObject();
        // The raw itemid value is passed through without conversion, unlike the getLong calls on
        // the other ids.
        param.put("itemId", jsonObject.get("itemid"));
        param.put("auxPtyID", jsonObject.getLong("auxptyid"));
        param.put("materialId", jsonObject.getLong("materielid"));
        param.put("unitId", jsonObject.getLong("unitid"));
        param.put("unitQty", 1);
        param.put("baseUnitID", jsonObject.getLong("baseunitid"));
        param.put("baseUnitQty", 1);
        param.put("customerKey", 0);
        // A channel that cannot be loaded yields sale org 0, which is still sent.
        param.put("saleOrgId", getSaleOrgIdByChannelId(customerId));
        param.put("saleChannelID", customerId);
        param.put("adminDivisionId", districtId);
        params.add(param);
        // Only the first returned entry is examined, because exactly one request was sent.
        List<JSONObject> jsonObjects = processer.searchDistributionWarehouse(params);
        if (jsonObjects != null && jsonObjects.size() > 0) {
            JSONObject result = jsonObjects.get(0);
            // The available quantity is returned only when invstatus is "1"; any other status
            // yields null, as does an empty or null response. Long.parseLong throws
            // NumberFormatException if sumAvbBaseQty carries a decimal part, for example "3.00".
            return "1".equals(result.getString("invstatus")) ? Long.valueOf(Long.parseLong(result.getString("sumAvbBaseQty"))) : null;
        }
        return null;
    }

    /**
     * 构建负销库存参数
     *
     * @param storeId            渠道
     * @param itemId             商品
     * @param districtId         市场辖区ID
     * @param deliverytime       收货时间
     * @param materielId         物料ID
     * @param baseunitId         基础单位ID
     * @param unitId             单位ID
     * @param baseUnitQty        基础单位数量
     * @param unitQty            单位数量
     * @return
     */
    public static NegativeSellResult queryNegativeSellInventory(
            long storeId,
            long itemId,
            long districtId,
            Date deliverytime,
            long materielId,
            long baseunitId,
            long unitId,
            BigDecimal baseUnitQty,
            BigDecimal unitQty) {
        // The sale org is resolved once here and passed down, although getDistributionRules
        // resolves it again.
        long saleOrgId = getSaleOrgIdByChannelId(storeId);
        // If the policy service returns an empty or null list, this result is returned with status
        // and datas left at NegativeSellResult's defaults.
        NegativeSellResult result = new NegativeSellResult();
        // 1.获取渠道下配送规则
        List<JSONObject> resultJsonList = getDistributionRules(storeId, itemId, districtId);
        // Without a distribution rule there is no stock organisation or warehouse to query, so the
        // method stops with status FALSE and a localized message asking for a sharing rule.
        if (CollectionUtils.isEmpty(resultJsonList)) {
            result.setStatus(Boolean.FALSE);
            result.setErrorMessage(ResManager.loadKDString("商品为配送，请先维护库存共享规则。",
                    "OlstoreInventoryHelper_0", "occ-ocpos-business", new Object[0]));
            return result;
        }
        // 2.获取负销库存
        List<JSONObject> resultJsons = getNegativeSellInventory(resultJsonList, saleOrgId, storeId, itemId, materielId, baseunitId, unitId, deliverytime, baseUnitQty, unitQty);
        // 3.返回负销库存数据
        if (!CollectionUtils.isEmpty(resultJsons)) {
            // The status becomes TRUE if any returned entry has status "1". For example, statuses
            // "0","1" give TRUE. The loop does not break, but the outcome is the same.
            Boolean status = Boolean.FALSE;
            for (JSONObject resultJson : resultJsons) {
                if ("1".equals(resultJson.getString("status"))) {
                    status = Boolean.TRUE;
                }
            }
            result.setStatus(status);
            // All entries are kept, including those whose own status is not "1". Callers that read
            // get(0) therefore get the first entry the service returned.
            result.setDatas(resultJsons);
        }
        return result;
    }

    /**
     * 配送规则核对并获取配送仓信息
     */
    public static List<JSONObject> getDistributionRules(long storeId,
                                                         long itemId, long districtId) {
        // Sends one rule-matching request for the channel, item and administrative division. The
        // response list feeds both getNegativeSellInventory and queryImmediateInvInWarehouse.
        long saleOrgId = getSaleOrgIdByChannelId(storeId);
        List<JSONObject> jsonObjList = new ArrayList<>(4);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("saleOrgId", saleOrgId);
        jsonObject.put("saleChannelId", storeId);
        jsonObject.put("itemId", itemId);
        jsonObject.put("adminDivisionId", districtId);
        jsonObjList.add(jsonObject);
        // The cast to List<JSONObject> is unchecked. Each returned entry is later read for
        // stockOrgId, warehouseId and distributionModeId.
        return (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", "MatchDistributionRulesService", "matchDistributionRules", new Object[] {jsonObjList});
    }
    /**
     * 策略匹配并获取负销库存
     *
     * @param resultJsonList
     * @param saleOrgId
     * @param storeId
     * @param itemId
     * @param materielId
     * @param baseunitId
     * @param unitId
     * @param deliverytime
     * @param baseUnitQty
     * @param unitQty
     * @return
     */
    public static List<JSONObject> getNegativeSellInventory(List<JSONObject> resultJsonList,
            long saleOrgId, long storeId, long itemId, long materielId, long baseunitId, long unitId,
            Date deliverytime, BigDecimal baseUnitQty, BigDecimal unitQty) {
        // An empty or null rule list short-circuits to a new mutable empty list without calling
        // the policy service.
        if (CollectionUtils.isEmpty(resultJsonList)) {
            return new ArrayList<>(0);
        }
        List<JSONObject> jsonObjList = new ArrayList<>(13);
        for (JSONObject resultJson : resultJsonList) {
            // Every rule must carry these three ids. fastjson's getLong returns null for an absent
            // key, and unboxing that into long throws NullPointerException.
            long stockOrgId = resultJson.getLong("stockOrgId");
            long warehouseId = resultJson.getLong("warehouseId");
            long distributionModeId = resultJson.getLong("distributionModeId");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("saleOrgId", saleOrgId);
            jsonObject.put("saleChannelID", storeId);
            jsonObject.put("itemId", itemId);
            jsonObject.put("materialId", materielId);
            jsonObject.put("baseUnitID", baseunitId);
            jsonObject.put("baseUnitQty", baseUnitQty);
            jsonObject.put("unitId", unitId);
            jsonObject.put("unitQty", unitQty);
            jsonObject.put("distributionModeId", distributionModeId);
            jsonObject.put("deliveryDate", deliverytime);
            jsonObject.put("stockOrgId", stockOrgId);
            // The warehouse id goes under the key stockId here, not warehouseId as in the other
            // request builders.
            jsonObject.put("stockId", warehouseId);
            // The inventory type is a fixed id rather than a parameter, so every over-sale request
            // uses the same type.
            jsonObject.put("invtypeid", 688884005529250816L);
            jsonObject.put("bizdate", new Date());
            jsonObjList.add(jsonObject);
        }
		// One service call covers all rules. For example, two matched warehouses produce two
		// request objects in a single matchOverSalePolicy call.
		return (List<JSONObject>)DispatchServiceHelper.invokeBizService("occ", "ococic", "OverSalePolicyService",
                "matchOverSalePolicy", new Object[] {jsonObjList});

    }

    /**
     * 根据渠道ID获取销售组织ID
     *
     * @param storeId
     * @return
     */
    public static long getSaleOrgIdByChannelId(long storeId) {
        // Stays 0 when the channel record cannot be loaded; the 0 then flows into every request
        // that uses it.
        long saleOrgId = 0L;
        DynamicObject channelInfo = BusinessDataServiceHelper.loadSingle(storeId, "ocdbd_channel");
        if (channelInfo != null) {
            // The sale org's primary key is cast directly to long.
            saleOrgId = (long)channelInfo.getDynamicObject("saleorg").getPkValue();
        }
        return saleOrgId;
    }

    /**
     * 查询当前网店是否有即时库存
     *
     * @param saleOrgId      销售组织ID
     * @param branchId       网店ID
     * @param itemId         门店商品ID
     * @param materialId     物料ID
     * @param unitId         单位ID
     * @param unitQty        单位数量
     * @param baseUnitId     基本单位ID
     * @param baseUnitQty    基本单位数量
     * @param auxPtyId       辅助属性ID
     * @param itemName       商品名称
     * @return
     */
    public static Boolean queryImmediateInvInBranch(
            long saleOrgId,
            long branchId,
            long itemId,
            long materialId,
            long unitId,
            BigDecimal unitQty,
            long baseUnitId,
            BigDecimal baseUnitQty,
            long auxPtyId,
            String itemName) {
        // Defaults to FALSE, so a missing delivery warehouse or an empty response both mean no
        // immediate stock.
        Boolean hasImmediateInvInBranch = Boolean.FALSE;
        QFilter filter = new QFilter("ownerchannelid", "=", branchId);
        // Only a delivery warehouse of type "2" owned by the branch is considered. Unlike
        // getIdsFromOcocicWareHouse, status and enable are not filtered.
        filter.and("warehousetype", "=", "2");
        filter.and("isdelivery", "=", "1");
        DynamicObject channelStockDyn = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "erpstockorgid_id,erpwarehouseid_id", filter.toArray());
        // Without such a warehouse the service is never called.
        if (!ObjectUtils.isEmpty(channelStockDyn)) {
            List<JSONObject> jsonObjectList = new ArrayList<>(1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("stockOrgId", channelStockDyn.getLong("erpstockorgid_id"));
            jsonObject.put("warehouseId", channelStockDyn.getLong("erpwarehouseid_id"));
            jsonObject.put("saleOrgId",saleOrgId);
            jsonObject.put("saleChannelID",branchId);
            // This service request uses the key itemid in lower case, and customerKey carries the
            // item name.
            jsonObject.put("itemid",itemId);
            jsonObject.put("materialId",materialId);
            jsonObject.put("unitId", unitId);
            jsonObject.put("unitQty", unitQty);
            jsonObject.put("baseUnitID", baseUnitId);
            jsonObject.put("baseUnitQty", baseUnitQty);
            jsonObject.put("auxPtyID", auxPtyId);
            jsonObject.put("customerKey", itemName);
            jsonObjectList.add(jsonObject);

            List<JSONObject> immediateInventoryList
                    = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
                    "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonObjectList});
            if (!CollectionUtils.isEmpty(immediateInventoryList)) {
                // Only the first response entry decides. It is compared with
                // InvStatusEnum.MATCH.getName(), whereas the other checks in this class compare
                // invstatus with "1".
                if (InvStatusEnum.MATCH.getName().equals(immediateInventoryList.get(0).get("invstatus"))) {
                    hasImmediateInvInBranch = Boolean.TRUE;
                }
            }
        }
        return hasImmediateInvInBranch;
    }

    /**
     * 取消预定
     */
    public static void reserveRemove(long billId) {
        // Delegates cancellation of the reservation for the given bill to the processor.
        processer.reserveRemove(billId);
    }
    /**
     * 预定库存
     */
    public static List<JSONObject> reserve(DynamicObject dynamicObject) {
        // Delegates reservation of the given bill to the processor and returns its result list.
        return processer.reserve(dynamicObject);
    }

    public static Map<String, Object> executeInventoryStrategy(List<OlStoreInventoryVO> inventoryVoList) {
        // The operation of the first value object picks the strategy for the whole list, so a list
        // with mixed operations runs under the first one. An empty list throws
        // IndexOutOfBoundsException on get(0).
        ExecuteContext context = new ExecuteContext(inventoryVoList.get(0).getOperation());
        return context.execute(inventoryVoList);
    }

    /**
     * Sends one request per stock entry, which is usually a distribution rule from
     * getDistributionRules. Each request copies that entry's stock organisation, warehouse and
     * distribution mode onto the shared item data.
     */
    public static Boolean queryImmediateInvInWarehouse (
            Long saleOrgId,
            Long branchId,
            Long itemId,
            Long materialId,
            Long unitId,
            BigDecimal unitQty,
            Long baseUnitId,
            BigDecimal baseUnitQty,
            Long auxPtyId,
            String itemName,
            List<JSONObject> stockJsonObjectList) {
        Boolean hasImmediateInvInWarehouse = Boolean.FALSE;
        // An empty stock list still triggers the service call, with an empty request list.
        List<JSONObject> jsonObjectList = new ArrayList<>(stockJsonObjectList.size());
        for (JSONObject stockJsonObject : stockJsonObjectList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("saleOrgId",saleOrgId);
            jsonObject.put("saleChannelID",branchId);
            jsonObject.put("itemid",itemId);
            jsonObject.put("materialId",materialId);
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

        List<JSONObject> immediateInventoryList
                = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
                "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonObjectList});
        // Returns TRUE on the first entry whose invstatus is "1" and stops scanning. If no entry
        // matches, the FALSE default stands.
        for (JSONObject jsonObject : immediateInventoryList) {
            if ("1".equals(jsonObject.get("invstatus"))) {
                hasImmediateInvInWarehouse = Boolean.TRUE;
                break;
            }
        }
        return hasImmediateInvInWarehouse;

    }


    /**
     * 确认订单时校验库存，有库存则保存订单并占用超售策略或预订库存
     *
     * @param orderParam        订单参数
     * @param resultMap         返回Map
     * @param districtId        市场辖区ID
     * @return
     */
    public static Map<String, Object> queryConfirmOrderInventory(Map<String, Object> orderParam, Map<String, Object> resultMap, long districtId) {
        // 1. 判断是否有即时库存

        long storeId = (long) orderParam.get("salebranchid");
        // Stays true until an item has neither over-sale policy stock nor warehouse stock. An
        // empty or null itemList skips everything and returns the caller's resultMap unchanged.
        boolean isHasInventory = true;
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) orderParam.get("itemList");
        if(!CollectionUtils.isEmpty(itemList)) {
            for (int i = 0; i < itemList.size(); i++) {
                Map<String, Object> itemMap = itemList.get(i);
                // CommonUtil.formatObejctToLong converts each raw id value to long.
                long itemId = CommonUtil.formatObejctToLong(itemMap.get("goodsid"));
                long materielId = CommonUtil.formatObejctToLong(itemMap.get("materielid"));
                long baseunitId = CommonUtil.formatObejctToLong(itemMap.get("baseunit"));
                long unitId = CommonUtil.formatObejctToLong(itemMap.get("unit"));
                long auxptyId = CommonUtil.formatObejctToLong(itemMap.get("auxattrid"));
                Date deliverytime = (Date)itemMap.get("deliverdeliverytime");
                // Both quantities come from the same qty value, so no unit conversion is applied.
                BigDecimal unitQty = (BigDecimal)itemMap.get("qty");
                BigDecimal baseUnitQty = (BigDecimal)itemMap.get("qty");
                // 获取负销库存
                NegativeSellResult negativeSellInventory = queryNegativeSellInventory(storeId, itemId, districtId, deliverytime, materielId, baseunitId, unitId, baseUnitQty, unitQty);
                // The over-sale policy is checked first. Warehouse stock is only consulted when no
                // policy entry reports status "1".
                Boolean status = negativeSellInventory.getStatus();
                if (!status) {
                    // The rules are fetched again here and passed as the stock list. The string
                    // "distribution" is sent as customerKey in place of an item name.
                    List<JSONObject> distributionRules = getDistributionRules(storeId, itemId, districtId);
                    long saleOrgId = getSaleOrgIdByChannelId(storeId);
                    Boolean isImmediateInvInBranch = queryImmediateInvInWarehouse(saleOrgId, storeId, itemId, materielId, unitId, unitQty, baseunitId, baseUnitQty, auxptyId, "distribution", distributionRules);
                    // One item with no stock at all aborts the whole order: resultMap becomes an
                    // empty map, no order is saved, and the remaining items are not checked.
                    if (!isImmediateInvInBranch) {
                        isHasInventory = false;
                        resultMap = new HashMap<>(0);
                        break;
                    }
                    // The flag is stored as the string "0" or "1" and later read back from the
                    // saved bill as a boolean.
                    itemMap.put("isnegativesell","0");
                } else {
                    // The first entry returned by the policy service supplies the policy and entry
                    // ids, even when that entry is not the one with status "1".
                    JSONObject negativeSellInfo = negativeSellInventory.getDatas().get(0);
                    long policyid = negativeSellInfo.getLong("id");
                    long policyentryid = negativeSellInfo.getLong("entryid");
                    itemMap.put("oversalepolicyid", policyid);
                    itemMap.put("oversalepolicyentryid", policyentryid);
                    itemMap.put("isnegativesell","1");
                }
            }

            // The order is saved only after every item has passed. Occupancy and reservation below
            // happen only if the save reports success.
            if (isHasInventory) {
                resultMap = SaleOrderDBHelper.addSaleOrder(orderParam);
                boolean isSuccess = (boolean) resultMap.get("success");
                if (isSuccess) {
                    boolean isHasOverInventory = false;
                    boolean isHasReservedInventory = false;
                    // The save result must contain billId, billNo and the saved bill object under
                    // billOrder; the casts fail otherwise.
                    long billId = (long) resultMap.get("billId");
                    String billNo = (String) resultMap.get("billNo");
                    DynamicObject billInfo = (DynamicObject)resultMap.get("billOrder");
                    DynamicObjectCollection goodsEntry = billInfo.getDynamicObjectCollection("goodsentryentity");
                    List<JSONObject> jsonObjList = new ArrayList<>(15);
                    // Splits the saved entries. Over-sale entries are collected for one occupancy
                    // call, and any other entry switches on the reservation step. For example,
                    // three entries with two over-sale ones give one call carrying two objects,
                    // followed by a single reservation check.
                    for (DynamicObject goods : goodsEntry) {
                        if (goods.getBoolean("isnegativesell")) {
                            isHasOverInventory = true;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("billentityid", "ocpos_saleorder");
                            jsonObject.put("billid", billId);
                            // Entry ids are taken from the saved bill, not from the request map,
                            // because they exist only after saving.
                            jsonObject.put("billentryid", Long.valueOf(String.valueOf(goods.getPkValue())));
                            jsonObject.put("billno", billNo);
                            jsonObject.put("policyid", goods.getLong("oversalepolicyid"));
                            jsonObject.put("policyentryid", goods.getLong("oversalepolicyentryid"));
                            jsonObject.put("itemid", Long.valueOf(String.valueOf(goods.getDynamicObject("goodsid").getPkValue())));
                            long materielId = DynamicObjectUtils.getPkValue(goods.getDynamicObject("materielid"));
                            jsonObject.put("materialid", materielId);
                            jsonObject.put("auxptyid", goods.getLong("auxptyid"));
                            jsonObject.put("qty", goods.getBigDecimal("saleqty"));
                            jsonObject.put("unitid", Long.valueOf(String.valueOf(goods.getDynamicObject("unit").getPkValue())));
                            jsonObject.put("baseqty", goods.getBigDecimal("baseunitqty"));
                            jsonObject.put("baseunitid", Long.valueOf(String.valueOf(goods.getDynamicObject("baseunit").getPkValue())));
                            jsonObject.put("actualqty", goods.getBigDecimal("saleqty"));
                            jsonObject.put("actualbaseqty", goods.getBigDecimal("baseunitqty"));
                            // The entry's sequence number is sent as customerKey so that each
                            // occupancy line can be matched back to its row.
                            jsonObject.put("customerKey", goods.getInt("seq"));
                            jsonObjList.add(jsonObject);
                        } else {
                            isHasReservedInventory = true;
                        }
                    }
                    if (isHasOverInventory) {
                        // All over-sale lines are occupied in a single call; its result is not
                        // read.
                        DispatchServiceHelper.invokeBizService("occ", "ococic", "OverSalePolicyService", "occupancyOverSalePolicy", new Object[] {jsonObjList});

                    }
                    if (isHasReservedInventory) {
                        // The bill is reloaded through the ocpos_saleorder_reserved entity, and
                        // that object is what the reserve service receives.
                        DynamicObject reservedBillInfo = BusinessDataServiceHelper.loadSingle(billId,"ocpos_saleorder_reserved");
                        DynamicObject branchDyn = DynamicObjectUtils.getDynamicObject(reservedBillInfo, "salebranchid");
                        long saleOrgId = DynamicObjectUtils.getPkValue(branchDyn, "saleorg");
                        // The customer parameters of the branch's sale org decide whether
                        // reservation is enabled. Only the first record is read, and with no
                        // record nothing is reserved.
                        QFilter filter = new QFilter("saleorgid", "=", saleOrgId);
                        DynamicObject[] customerParamDynArr =
                                BusinessDataServiceHelper.load("ocdbd_customer_params", "isinvreserve",
                                        filter.toArray());
                        if (customerParamDynArr.length >= 1) {
                            boolean isEnableReserve = customerParamDynArr[0].getBoolean("isinvreserve");
                            // 启用库存预订，预订库存
                            if (isEnableReserve) {
                                // The whole reloaded bill is passed, not just the entries that
                                // were not over-sold.
                                DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService", "reserve", new Object[] {reservedBillInfo});
                            }
                        }
                    }
                }

            }
        }
        return resultMap;
    }

    public static String parseMessageFromMultiInvMap(Map<String, Object> itemAuxInvMap) {
        // Removes allItem from the caller's map so that only per-item maps remain for the loops.
        // The caller's map loses that entry, so a second call on the same map finds no allItem.
        Map<String, Boolean> allItemInvMap = (Map<String, Boolean>) itemAuxInvMap.remove("allItem");
        boolean hasImmediateInvInBranchAllItem = allItemInvMap.get("hasImmediateInvInBranch");
        // If the allItem flags report branch stock, no message is needed.
        if (hasImmediateInvInBranchAllItem) {
            return "";
        }
        boolean hasDefaultAddressAllItem = allItemInvMap.get("hasDefaultAddress");
        Set<String> itemAuxSet = itemAuxInvMap.keySet();
        StringBuilder sb = new StringBuilder();
        // The passes run in priority order: missing address, missing sharing rule, no warehouse
        // stock, offer to reserve, then the warehouse sentinel. The builder is reused, but a later
        // pass is reached only while it is still empty.
        for (Iterator<String> iterator = itemAuxSet.iterator(); iterator.hasNext();){
            Map<String, Object> booleanMap = (Map<String, Object>) itemAuxInvMap.get(iterator.next());
            String itemName = (String) booleanMap.get("itemName");
            boolean hasImmediateInvInBranch = (Boolean) booleanMap.get("hasImmediateInvInBranch");
            // The address flag comes from allItem, so when it is false, every item lacking branch
            // stock is listed.
            if (!hasImmediateInvInBranch && !hasDefaultAddressAllItem) {
                sb.append(itemName).append("没有库存，没有默认收货地址。");
            }
        }
        if (sb.toString().length() > 0) {
            // Messages are joined with no separator, and the final character (the last message's
            // closing punctuation) is cut off. For example, items A and B both without stock
            // produce "A…地址。B…地址", with no final stop.
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        for (Iterator<String> iterator = itemAuxSet.iterator(); iterator.hasNext();){
            Map<String, Object> booleanMap = (Map<String, Object>) itemAuxInvMap.get(iterator.next());
            String itemName = (String) booleanMap.get("itemName");
            boolean hasShareInvRule = (Boolean)booleanMap.get("hasShareInvRule");
            // This pass lists items that have no sharing rule, but only when the address exists.
            if (hasDefaultAddressAllItem && !hasShareInvRule) {
                sb.append(itemName).append("没有库存，没有库存共享规则。");
            }
        }
        if (sb.toString().length() > 0) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        for (Iterator<String> iterator = itemAuxSet.iterator(); iterator.hasNext();){
            Map<String, Object> booleanMap = (Map<String, Object>) itemAuxInvMap.get(iterator.next());
            String itemName = (String) booleanMap.get("itemName");
            boolean hasOverSaleInv = (Boolean)booleanMap.get("hasOverSaleInv");
            boolean hasImmediateInvInWarehouse = (Boolean)booleanMap.get("hasImmediateInvInWarehouse");
            // An item qualifies only if it has neither an over-sale policy nor warehouse stock.
            if (hasDefaultAddressAllItem && !hasOverSaleInv && !hasImmediateInvInWarehouse) {
                sb.append(itemName).append("没有库存，发货仓库没有即时库存。");
            }
        }
        if (sb.toString().length() > 0) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        for (Iterator<String> iterator = itemAuxSet.iterator(); iterator.hasNext();){
            Map<String, Object> booleanMap = (Map<String, Object>) itemAuxInvMap.get(iterator.next());
            String itemName = (String) booleanMap.get("itemName");
            boolean hasOverSaleInv = (Boolean)booleanMap.get("hasOverSaleInv");
            if (hasDefaultAddressAllItem && hasOverSaleInv) {
                // The trimming step below also removes the question mark from the last appended
                // item.
                sb.append(itemName).append("没有库存，是否预订？");
            }
        }
        if (sb.toString().length() > 0) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }
        for (Iterator<String> iterator = itemAuxSet.iterator(); iterator.hasNext();){
            Map<String, Object> booleanMap = (Map<String, Object>) itemAuxInvMap.get(iterator.next());
            String itemName = (String) booleanMap.get("itemName");
            boolean hasOverSaleInv = (Boolean)booleanMap.get("hasOverSaleInv");
            boolean hasImmediateInvInWarehouse = (Boolean)booleanMap.get("hasImmediateInvInWarehouse");
            if (hasDefaultAddressAllItem && !hasOverSaleInv && hasImmediateInvInWarehouse) {
                // A fixed marker string is returned instead of a message once any item can fall
                // back on warehouse stock. The loop stops after the first such item, and the
                // marker is returned without trimming.
                sb.append("useImmediateInvInWarehouse");
                break;
            }
        }
        if (sb.toString().length() > 0) {
            return sb.toString();
        }
        // An empty string means none of the cases applied.
        return "";
    }

    public static String parseMessageFromSingleInvMap(Map<String, Object> invMap) {
        // Every check unboxes map values directly, so each key a branch reaches must be present or
        // a NullPointerException follows.
        if ((Boolean)invMap.get("hasImmediateInvInBranch")) {
            return "";
        }
        if ((!(Boolean)invMap.get("hasImmediateInvInBranch") && !(Boolean)invMap.get("hasDefaultAddress"))) {
            return "没有库存，没有默认收货地址。";
        }
        // The missing-sharing-rule case takes precedence over the over-sale case.
        if (!(Boolean)invMap.get("hasImmediateInvInBranch") && (Boolean)invMap.get("hasDefaultAddress") && !(Boolean)invMap.get("hasShareInvRule")) {
            return "没有库存，没有库存共享规则。";
        }
        if (!(Boolean)invMap.get("hasImmediateInvInBranch") && (Boolean)invMap.get("hasDefaultAddress") && (Boolean) invMap.get("hasOverSaleInv")) {
            return "没有库存，是否预订？";
        }
        if (!(Boolean)invMap.get("hasImmediateInvInBranch") && (Boolean)invMap.get("hasDefaultAddress") && !(Boolean) invMap.get("hasOverSaleInv")) {
            if (!(Boolean)invMap.get("hasImmediateInvInWarehouse")) {
                return "没有库存，发货仓库没有即时库存。";
            }
        }
        // Returns null rather than an empty string when warehouse stock exists without an
        // over-sale policy. Callers must tell null apart from "".
        return null;
    }

    public static String parseMessageInItemDetail(Map<String, Object> itemAuxInvMap) {
        // Like the multi-item parser, this removes allItem from the caller's map. Every remaining
        // value must be a HashMap, or the cast throws ClassCastException.
        HashMap<String, Boolean> allItemInvMap = (HashMap<String, Boolean>) itemAuxInvMap.remove("allItem");
        Collection<Object> values = itemAuxInvMap.values();
        // One item with branch stock is enough to clear the whole detail view, unlike the per-item
        // listing in parseMessageFromMultiInvMap.
        for (Object value : values) {
            HashMap<String, Boolean> itemInvMap = (HashMap<String, Boolean>) value;
            if (itemInvMap.get("hasImmediateInvInBranch")) {
                return "";
            }
        }
        // The address and sharing-rule flags are read only from allItem, not from each item.
        if (!allItemInvMap.get("hasDefaultAddress")) {
            return "没有库存，没有默认收货地址。";
        }
        if (!allItemInvMap.get("hasShareInvRule")) {
            return "没有库存，没有库存共享规则。";
        }
        // An over-sale policy on any item, or warehouse stock on any item in the next loop, also
        // clears the message.
        for (Object value : values) {
            HashMap<String, Boolean> itemInvMap = (HashMap<String, Boolean>) value;
            if (itemInvMap.get("hasOverSaleInv")) {
                return "";
            }
        }
        for (Object value : values) {
            HashMap<String, Boolean> itemInvMap = (HashMap<String, Boolean>) value;
            if (itemInvMap.get("hasImmediateInvInWarehouse")) {
                return "";
            }
        }
        return "没有库存，发货仓库没有即时库存。";
    }

    public static List<OlStoreInventoryVO> createSelfPickupParam(String operation, long customerId, long memberId,
            JSONArray itemJsonArray) {
        // One value object is built per JSON item, all sharing the given operation, branch and
        // member.
        List<OlStoreInventoryVO> inventoryVOList = new ArrayList<>(itemJsonArray.size());
        // The next-day time is computed once, so every value object holds the same Date instance.
        Date nextDayTime = CalendarUtil.getNextDayTime();
        // Self-pickup checks always use a quantity of 1 in both unit and base unit.
        BigDecimal qty = new BigDecimal(1);
        for (Object obj : itemJsonArray) {
            JSONObject itemJson = (JSONObject) obj;
            OlStoreInventoryVO inventoryVO = new OlStoreInventoryVO();
            inventoryVO.setOperation(operation);
            inventoryVO.setBranchId(customerId);
            inventoryVO.setMemberId(memberId);
            inventoryVO.setItemId(itemJson.getLong("itemid"));
            inventoryVO.setMaterialId(itemJson.getLong("materielid"));
            inventoryVO.setUnitId(itemJson.getLong("unitid"));
            inventoryVO.setUnitQty(qty);
            inventoryVO.setBaseUnitId(itemJson.getLong("baseunitid"));
            inventoryVO.setBaseUnitQty(qty);
            inventoryVO.setAuxPtyId(itemJson.getLong("auxptyid"));
            inventoryVO.setDeliveryTime(nextDayTime);
            inventoryVO.setItemName(itemJson.getString("itemname"));
            inventoryVOList.add(inventoryVO);
        }
        return inventoryVOList;
    }

    public static List<OlStoreInventoryVO> createInventoryVoByDyn(String op_createorder, long customerId, long memberId,
            List<DynamicObject> selectEntrys) {
        List<OlStoreInventoryVO> inventoryVOList = new ArrayList<>(selectEntrys.size());
        Date nextDayTime = CalendarUtil.getNextDayTime();
        for (DynamicObject rowEntry : selectEntrys) {
            // Entries marked ispresent or isitemgift are skipped, so the list can be shorter than
            // selectEntrys, and empty if all rows are gifts.
            if (!rowEntry.getBoolean("ispresent") && !rowEntry.getBoolean("isitemgift")) {
                OlStoreInventoryVO inventoryVO = new OlStoreInventoryVO();
                // The operation is always the literal "createorder", which
                // executeInventoryStrategy uses to pick the strategy.
                inventoryVO.setOperation("createorder");
                inventoryVO.setBranchId(customerId);
                inventoryVO.setMemberId(memberId);
                inventoryVO.setItemId(rowEntry.getLong("itemid"));
                inventoryVO.setMaterialId(rowEntry.getLong("materielid"));
                inventoryVO.setUnitId(rowEntry.getLong("unitid"));
                // Both quantities come from the row's qty with no unit conversion.
                inventoryVO.setUnitQty(rowEntry.getBigDecimal("qty"));
                inventoryVO.setBaseUnitId(rowEntry.getLong("baseunitid"));
                inventoryVO.setBaseUnitQty(rowEntry.getBigDecimal("qty"));
                inventoryVO.setAuxPtyId(rowEntry.getLong("auxptyid"));
                inventoryVO.setDeliveryTime(nextDayTime);
                inventoryVO.setItemName(rowEntry.getString("itemname"));
                inventoryVOList.add(inventoryVO);
            }
        }
        return inventoryVOList;
    }

    public static boolean deliveryInventoryCheckInItemDetail(Long customerId, Date deliverytime, long districtId,
            JSONArray products) {
        // Starts true, so an empty product array reports stock.
        boolean hasInventory = true;
        for (Object itemObject : products) {
            JSONObject itemJson = (JSONObject)itemObject;
            Long itemId = itemJson.getLong("itemid");
            Long materialId = itemJson.getLong("materielid");
            Long baseUnitId = itemJson.getLong("baseunitid");
            Long unitId = itemJson.getLong("unitid");
            Long auxPtyId = itemJson.getLong("auxptyid");
            // Each product is checked for one unit. An over-sale policy is tried first, then
            // warehouse stock through the distribution rules.
            NegativeSellResult result =
                    queryNegativeSellInventory(customerId, itemId, districtId, deliverytime, materialId, baseUnitId,
                            unitId, new BigDecimal("1"), new BigDecimal("1"));
            Boolean hasOverSaleInv = result.getStatus();
            // The first product with any stock ends the loop with true. For example, products A
            // (none) and B (warehouse stock) give true.
            if (hasOverSaleInv) {
                hasInventory = true;
                break;
            }
            List<JSONObject> distributionRules = getDistributionRules(customerId, itemId, districtId);
            long saleOrgId = getSaleOrgIdByChannelId(customerId);

            Boolean hasImmediateInvInWarehouse =
                    queryImmediateInvInWarehouse(saleOrgId, customerId, itemId, materialId, unitId, new BigDecimal("1"), baseUnitId,
                            new BigDecimal("1"), auxPtyId, "distribution", distributionRules);
            if (hasImmediateInvInWarehouse) {
                hasInventory = true;
                break;
            }
            // Set to false only for a product with no stock. A later product with stock turns it
            // back to true before the loop ends.
            hasInventory = false;
        }
        return hasInventory;
    }
}
