/*
 * Works out and fills the delivery rows (salesorderdelivery) under each goods row of a retail sale
 * order. It also builds the parameter maps used for price and amount recalculation. For a single
 * row, getDeliveryInfo fetches inventory sharing rules and, when a delivery date is given and the
 * row is not a gift, tries over-sale policies. Failing that it queries real-time inventory, and
 * when stock is short it checks once more for a policy that arrives too late.
 * exactMatchingDeliveryInfo runs the same checks for many rows, making one rule call and one
 * policy call shared by all rows. The fill methods turn the resulting JSON into delivery entities
 * through fillCommonData and then fillInventoryData, which must run in that order because the
 * second reads fields the first writes.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.inventory.query.QueryDistributionRulesHelper;
import kd.occ.ocpos.business.inventory.query.QueryInventoryHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.saleorder.InventoryUtils;
import kd.occ.ocpos.common.saleorder.UnitTransferUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 零售销售订单配送信息处理工具类
 */
@SdkDeprecated
public class SaleOrderDeliveryInfoHelper {

    /**
     * Shared logger; the lookup methods write their request and response payloads and the elapsed
     * time of each remote call through it.
     */
    private final static Log LOG = LogFactory.getLog(SaleOrderDeliveryInfoHelper.class);

    /**
     * Resolves delivery for one goods row and returns a map with isSuccess, errorMsg and
     * deliveryData. On success deliveryData carries isnegativesell, oversalepolicyid,
     * oversalepolicyentryid and data, where data is either the matched policy row or the list of
     * allocated inventory rows. isPresent marks a gift row; gifts never use over-sale policies and
     * go straight to inventory.
     */
    public static Map<String, Object> getDeliveryInfo(Map<String, Object> params, boolean isPresent) {
        // Passed into matchingOverSalePolicy, which writes the outcome into it directly when a
        // policy decides the result, so the caller returns this same map.
        Map<String, Object> result = new HashMap<>(3);
        // Filled either by matchingOverSalePolicy (policy path) or below (inventory path), then
        // placed under deliveryData.
        Map<String, Object> deliveryInfo = new HashMap<>(2);
        // 商品销售数量
        BigDecimal totalSaleQty = CommonUtil.formatObjectToDecimal(params.get("unitQty"));
        // A null delivery date turns off both over-sale stages, leaving only the inventory check.
        Date date = (Date) params.get("deliveryDate");

        // 获取库存共享规则传参
        List<JSONObject> distRulesParams = getDistributionRuleParams(params);
        // The rule request is one JSON object built from sale org, channel, item and admin
        // division, wrapped in a list.
        LOG.info("库存共享规则传参：" + SerializationUtils.toJsonString(distRulesParams));
        // 获取库存共享规则
        List<JSONObject> distributionRules = getDistributionRules(distRulesParams);
        LOG.info("库存共享规则返参：" + SerializationUtils.toJsonString(distributionRules));

        // 指定了库存组织和仓库时，按其筛选库存共享规则
        if (params.containsKey("stockOrgId") && params.containsKey("warehouseId")) {
            // Narrowing happens only when both keys are present. fastjson getLongValue returns 0
            // for a missing field, so a rule without warehouseId survives only when the requested
            // warehouse also converts to 0.
            long stockOrgId = CommonUtil.formatObejctToLong(params.get("stockOrgId"));
            long stockId = CommonUtil.formatObejctToLong(params.get("warehouseId"));
            distributionRules = distributionRules.stream()
                .filter(x ->
                    x.getLongValue("stockOrgId") == stockOrgId &&
                        x.getLongValue("warehouseId") == stockId)
                .collect(Collectors.toList());
        }

        // 库存共享规则为空时返回为配送错误
        if (CollectionUtils.isEmpty(distributionRules)) {
            // Covers both no rules at all and no rules left after the org and warehouse filter;
            // neither the over-sale service nor inventory is called.
            result.put("isSuccess", Boolean.FALSE);
            result.put("errorMsg", "商品为配送，请先维护库存共享规则。");
            result.put("deliveryData", null);
            return result;
        }

        // Stays empty when there is no date, so the second policy stage below has nothing to look
        // at; it is also guarded by the same date check.
        List<JSONObject> overSaleData = new ArrayList<>();

        // 调用负卖政策获取负卖政策信息 先走负卖政策
        if (date != null) {
            // 获取负卖政策传参
            List<JSONObject> overSaleParams = getOverSaleParams(distributionRules, params);
            // One policy request per remaining rule, all carrying the same shifted delivery date.
            LOG.info("负卖政策传参：" + SerializationUtils.toJsonString(overSaleParams));
            // 获取负卖政策返参
            overSaleData = getOverSaleData(overSaleParams);
            LOG.info("负卖政策返参：" + SerializationUtils.toJsonString(overSaleData));

            // 非赠品先匹配负卖政策
            if (!isPresent) {
                // Stage "1" accepts the latest policy that arrives on or before the requested date
                // and covers the whole quantity; on a match result already holds success and this
                // method returns it unchanged.
                boolean isOverSale = matchingOverSalePolicy(overSaleData, deliveryInfo, totalSaleQty, date, "1", result);
                if (isOverSale) return result;
            }
        }

        // 从即时库存查询获取可用库存
        List<JSONObject> detailInfo = queryInventory(params, distributionRules, totalSaleQty);

        // 库存充足
        if (!CollectionUtils.isEmpty(detailInfo)) {
            // Zero policy ids and isnegativesell false let callers tell an inventory allocation
            // apart from a policy match.
            deliveryInfo.put("isnegativesell", Boolean.FALSE);
            deliveryInfo.put("oversalepolicyid", 0L);
            deliveryInfo.put("oversalepolicyentryid", 0L);
            deliveryInfo.put("data", detailInfo);

            // 赋值返参
            result = new HashMap<>(3);
            result.put("isSuccess", Boolean.TRUE);
            result.put("errorMsg", "");
            result.put("deliveryData", deliveryInfo);
            return result;
        }

        // 此时库存不足
        if (date != null && !isPresent) {
            // 提示预计到货日期晚于要货日期的负卖政策
            boolean isOverSale = matchingOverSalePolicy(overSaleData, deliveryInfo, totalSaleQty, date, "2", result);
            if (isOverSale) return result;
        }
        // Reached when stock is short and no late policy applies, or for gifts and dateless rows
        // with no stock.
        result.put("isSuccess", Boolean.FALSE);
        result.put("errorMsg", "库存不足，请执行预订，或重新维护库存共享规则。");
        result.put("deliveryData", null);
        return result;
    }

    /**
     * 获取库存共享规则
     */
    public static List<JSONObject> getDistributionRules(List<JSONObject> params) {
        // Timestamps are taken around the remote call so the elapsed time can be logged; the rules
        // list is passed back exactly as the service returned it.
        long start = TimeServiceHelper.getTimeStamp();
        // 调用库存共享规则获取匹配到的库存数据
        List<JSONObject> distributionRules = QueryDistributionRulesHelper.matchDistributionRules(params);
        long end = TimeServiceHelper.getTimeStamp();
        LOG.info("零售开单匹配库存【库存共享规则接口】耗时：" + (end - start));

        return distributionRules;
    }

    /**
     * 获取负卖政策数据
     */
    public static List<JSONObject> getOverSaleData(List<JSONObject> params) {
        // Calls the over-sale policy service of the ococic app through the dispatch helper,
        // passing the whole request list as its single argument; the unchecked cast assumes a list
        // of JSON objects comes back.
        long start = TimeServiceHelper.getTimeStamp();
        // 获取负卖政策返参
        List<JSONObject> overSaleData = (List<JSONObject>) DispatchServiceHelper.invokeBizService(
            "occ",
            "ococic",
            "OverSalePolicyService",
            "matchOverSalePolicy",
            new Object[]{params});
        long end = TimeServiceHelper.getTimeStamp();
        LOG.info("零售开单匹配库存【负卖政策】接口耗时：" + (end - start));

        return overSaleData;
    }

    /**
     * 供应链可用库存查询
     */
    public static List<JSONObject> getInventoryInfo(List<JSONObject> params) {
        // Delegates to the inventory helper, which matches the requests against distribution
        // warehouses; only timing is added here.
        long start = TimeServiceHelper.getTimeStamp();
        List<JSONObject> inventoryData = QueryInventoryHelper.matchDistributionWarehouse(params);
        long end = TimeServiceHelper.getTimeStamp();
        LOG.info("零售开单匹配库存【供应链库存查询】接口耗时：" + (end - start));
        return inventoryData;
    }

    /**
     * 获取库存共享规则传参
     *
     * @param params 入参：销售组织ID、渠道ID、商品ID、行政区划ID
     */
    public static List<JSONObject> getDistributionRuleParams(Map<String, Object> params) {
        // Always returns a one-element list so that exactMatchingDeliveryInfo can concatenate the
        // requests of many rows into one call. The input key saleChannelID is written out as
        // saleChannelId.
        List<JSONObject> lstRuleParam = new ArrayList<>(0);
        JSONObject distRulesParam = new JSONObject();
        distRulesParam.put("saleOrgId", params.get("saleOrgId"));
        distRulesParam.put("saleChannelId", params.get("saleChannelID"));
        distRulesParam.put("itemId", params.get("itemId"));
        distRulesParam.put("adminDivisionId", params.get("adminDivisionId"));
        lstRuleParam.add(distRulesParam);
        return lstRuleParam;
    }

    /**
     * 获取负卖政策传参
     *
     * @param params 总的入参
     */
    private static List<JSONObject> getOverSaleParams(List<JSONObject> distributionRules, Map<String, Object> params) {
        // Builds one policy request per distribution rule, all copying the same row fields.
        // deliveryDate must be non-null, since date.toInstant() would throw otherwise; both
        // callers skip dateless rows before calling.
        List<JSONObject> overSaleParams = new ArrayList<>(0);
        Date date = (Date) params.get("deliveryDate");
        // 传给负卖政策的要货日期向后偏移
        ZonedDateTime zonedDateTime = date.toInstant().atZone(ZoneId.systemDefault());
        // The shifted date is computed once, in the system default time zone, before the loop, so
        // every request in the list carries the identical delivery date.
        zonedDateTime = zonedDateTime.plus(Period.of(5000, 3, 8));
        for (JSONObject distributionRule : distributionRules) {
            JSONObject overSaleParam = new JSONObject();
            // 1、必填：销售组织ID
            overSaleParam.put("saleOrgId", params.get("saleOrgId"));
            // 2、必填：渠道ID
            overSaleParam.put("saleChannelID", params.get("saleChannelID"));
            // 3、必填：商品ID
            overSaleParam.put("itemId", params.get("itemId"));
            // 4、必填：物料ID
            overSaleParam.put("materialId", params.get("materialId"));
            // 5、必填：基本单位ID
            overSaleParam.put("baseUnitID", params.get("baseUnitID"));
            // 6、必填：基本单位数量
            overSaleParam.put("baseUnitQty", params.get("baseUnitQty"));
            // 7、必填：单位ID
            overSaleParam.put("unitId", params.get("unitId"));
            // 8、必填：单位数量
            overSaleParam.put("unitQty", params.get("unitQty"));
            // 9、必填：配送方式ID
            overSaleParam.put("distributionModeId", distributionRule.get("distributionModeId"));
            // 10、必填：要货日期
            overSaleParam.put("deliveryDate", Date.from(zonedDateTime.toInstant()));
            // 11、单据日期
            overSaleParam.put("bizdate", params.get("bizdate"));
            // 12、非必填：库存组织ID
            overSaleParam.put("stockOrgId", distributionRule.get("stockOrgId"));
            // 13、非必填：仓库ID
            long stockId = distributionRule.getLongValue("warehouseId");
            // The ERP warehouse id takes priority; the channel warehouse id is used only when
            // warehouseId is 0 or absent. For example, warehouseId 0 and channelwarehouseid 55
            // send stockId 55.
            long channelStockId = distributionRule.getLongValue("channelwarehouseid");
            if (stockId != 0) {
                overSaleParam.put("stockId", stockId);
            } else {
                overSaleParam.put("stockId", channelStockId);
            }
            // 14、非必填：库存类型ID
            overSaleParam.put("invtypeid", params.get("invtypeid"));
            // 15、非必填：用于匹配返参
            overSaleParam.put("customerKey", params.get("index"));
            overSaleParams.add(overSaleParam);
        }

        return overSaleParams;
    }

    /**
     * 获取即时库存查询传参
     *
     * @param params 总的入参
     */
    private static List<JSONObject> getInventoryParams(List<JSONObject> distributionRules, Map<String, Object> params) {
        // Tracks (warehouseId, stockOrgId) pairs already turned into requests; a HashMap works as
        // a set key because its equals and hashCode depend only on its entries.
        Set<HashMap<String, Long>> seenKeys = new HashSet<>(0);
        List<JSONObject> inventoryParams = new ArrayList<>(0);
        for (JSONObject distributionRule : distributionRules) {
            // Rules sharing a warehouse and stock org collapse into one request. With two rules
            // for warehouse 10 and org 1 but different distribution modes, only the first is sent,
            // carrying the first rule's mode. Two null ids compare equal, so rules missing both
            // ids also collapse.
            HashMap<String, Long> dedupKey = new HashMap<>();
            dedupKey.put("warehouseId", distributionRule.getLong("warehouseId"));
            dedupKey.put("stockOrgId", distributionRule.getLong("stockOrgId"));

            if (seenKeys.contains(dedupKey)) {
                continue;
            }

            JSONObject inventoryParam = new JSONObject();
            // 1、必填：销售组织ID
            inventoryParam.put("saleOrgId", params.get("saleOrgId"));
            // 2、必填：渠道ID
            inventoryParam.put("saleChannelID", params.get("saleChannelID"));
            // 3、必填：商品ID
            inventoryParam.put("itemId", params.get("itemId"));
            // 4、必填：物料ID
            inventoryParam.put("materialId", params.get("materialId"));
            // 5、必填：辅助属性ID
            inventoryParam.put("auxPtyID", params.get("auxPtyID"));
            // 6、必填：单位ID
            inventoryParam.put("unitId", params.get("unitId"));
            // 7、必填：单位数量
            inventoryParam.put("unitQty", params.get("unitQty"));
            // 8、必填：基本单位ID
            inventoryParam.put("baseUnitID", params.get("baseUnitID"));
            // 9、必填：基本单位数量
            inventoryParam.put("baseUnitQty", params.get("baseUnitQty"));
            // 10、必填：库存类型ID
            inventoryParam.put("invtypeid", params.get("invtypeid"));
            // 11、非必填：库存组织ID
            inventoryParam.put("stockOrgId", distributionRule.get("stockOrgId"));
            // 12、非必填：仓库ID
            inventoryParam.put("warehouseId", distributionRule.get("warehouseId"));
            // 13、非必填：配送方式ID
            inventoryParam.put("distributionModeId", distributionRule.get("distributionModeId"));
            // 14、非必填：区域ID
            inventoryParam.put("adminDivisionId", params.get("adminDivisionId"));
            // 15、非必填：用于匹配返参
            inventoryParam.put("customerKey", params.get("index"));

            inventoryParams.add(inventoryParam);
            // The key is recorded only after the request is added, so the first rule for each pair
            // is the one kept.
            seenKeys.add(dedupKey);
        }
        return inventoryParams;
    }

    /**
     * 服务品和允许负卖向配送信息中赋值
     */
    public static void fillDeliveryDataAllowOverSale(IFormView view, DynamicObject data, DynamicObject entryItem, Object returnData) {
        // returnData must be a single JSON object, namely the policy row placed in deliveryInfo
        // data by the policy path; any other type throws ClassCastException here.
        JSONObject result = (JSONObject) returnData;
        DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery");
        // With no delivery collection on the row nothing changes; otherwise existing rows are
        // cleared and exactly one row is built.
        if (deliveryEntities == null) {
            return;
        }

        // 清空配送信息
        deliveryEntities.clear();
        // 赋值
        DynamicObject deliveryEntity = deliveryEntities.addNew();
        // 再赋值其他公共字段
        fillCommonData(data, deliveryEntity, result);
        // 要货数量
        BigDecimal qty = result.getBigDecimal("unitqty");
        // The lower-case key unitqty is read from the policy JSON; the same quantity becomes both
        // the requested quantity and the quantity still returnable.
        deliveryEntity.set("deliversaleqty", qty);
        // 可退待退数量
        deliveryEntity.set("deliveryavareturnqty", qty);
        // 基本单位数量
        BigDecimal baseUnitQty = result.getBigDecimal("baseunitqty");
        deliveryEntity.set("deliverybaseunitqty", baseUnitQty);

        // 计算其他数量
        DynamicObject baseUnit = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverybaseunit");
        // Remaining unit quantities are derived from the base-unit quantity using the row's
        // material and base unit, so deliverymaterial and deliverybaseunit must already be set by
        // fillCommonData.
        UnitTransferUtils.updateDeliveryOtherQuantities(view, deliveryEntity, baseUnitQty,
            DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial"), DynamicObjectUtils.getPkValue(baseUnit), DynamicObjectUtils.getString(baseUnit, "name"));

        // 配送方式ID
        long distributionModeId = result.getLongValue("distributionModeId");
        // A zero or missing mode id leaves deliverymode unset, because fillCommonData does not
        // write it.
        if (distributionModeId != 0) {
            DynamicObject distributionMode = BusinessDataServiceHelper.loadSingle(distributionModeId, "ocdbd_distributionmode");
            deliveryEntity.set("deliverymode", distributionMode);
        }
        // 配送状态取单头的发货状态
        DynamicObject shippingStatus = DynamicObjectUtils.getDynamicObject(data, "shippingstatus");
        // Writes again the shippingstatus that fillCommonData already copied from the same row
        // field.
        deliveryEntity.set("deliverystatus", shippingStatus);
        // 库存组织ID
        long stockOrgId = result.getLongValue("stockorgid");
        if (stockOrgId != 0) {
            DynamicObject stockOrg = BusinessDataServiceHelper.loadSingle(stockOrgId, "bos_org");
            deliveryEntity.set("inventoryorgid", stockOrg);
        }
        // ERP仓库ID
        long stockId = result.getLongValue("stockid");
        if (stockId != 0) {
            DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockId, "bd_warehouse");
            deliveryEntity.set("erpstockid", stock);
        }
        // 库存类型ID
        long invTypeId = result.getLongValue("invtypeid");
        // A zero inventory type falls back to a fixed id, so deliverystocktype is always loaded
        // and set.
        invTypeId = (invTypeId == 0) ? 688884005529250816L : invTypeId;
        DynamicObject invType = BusinessDataServiceHelper.loadSingle(invTypeId, "bd_invtype");
        // Must come before fillInventoryData, which reads inventoryorgid, deliverisdelivery and
        // deliveryisnegativesell back from this row.
        deliveryEntity.set("deliverystocktype", invType);
        // 保管者与货主
        fillInventoryData(data, deliveryEntity, result);

        // 序号
        deliveryEntity.set("seq", 1);
    }

    /**
     * 即时库存查询后，将相关库存共享数据存放在配送信息
     *
     * @param data 销售订单对象
     */
    public static void fillDeliveryDataAboutStock(IFormView view, DynamicObject data, DynamicObject entryItem, Object returnData) {
        // returnData must be the list of allocated inventory rows; a null or empty list returns
        // early and leaves the existing delivery rows untouched.
        List<JSONObject> result = (List<JSONObject>) returnData;

        // 配送信息为空
        if (CollectionUtils.isEmpty(result)) {
            return;
        }

        // 配送信息
        DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery");
        if (deliveryEntities == null) {
            return;
        }

        // 清空配送信息
        deliveryEntities.clear();
        // Sequence numbers run 1..n in the order of the list, which is the allocation order
        // produced by queryInventory.
        int seq = 1;
        for (JSONObject resultJson : result) {
            // 赋值
            DynamicObject deliveryEntity = deliveryEntities.addNew();
            // 再赋值其他公共字段
            fillCommonData(data, deliveryEntity, resultJson);

            // 可售数量
            BigDecimal qty = resultJson.getBigDecimal("availableqty");
            // availableqty has already been cut down by queryInventory to this warehouse's share.
            // With a sale of 10 split 4, 3 and 3, the rows receive 4, 3 and 3.
            deliveryEntity.set("deliversaleqty", qty);

            // 可退待退数量
            deliveryEntity.set("deliveryavareturnqty", qty);

            // 计算其他数量
            UnitTransferUtils.updateDeliveryMultiQuantities(view, deliveryEntity, qty);

            // 配送方式ID
            long distributionModeId = resultJson.getLongValue("distributionmodeid");
            // isselfpickup can only be raised to true here, for two fixed mode ids; for any other
            // mode the value copied from the goods row by fillCommonData stays.
            if (distributionModeId != 0) {
                DynamicObject distributionMode = BusinessDataServiceHelper.loadSingle(distributionModeId, "ocdbd_distributionmode");
                deliveryEntity.set("deliverymode", distributionMode);
                // 自提单不需要配送信息，所以选值自提的时候需要将isselfpickup设为是
                if (distributionModeId == 926601071999218688L || distributionModeId == 926601157210585088L) {
                    deliveryEntity.set("isselfpickup", Boolean.TRUE);
                }
            }
            // 配送状态取单头的发货状态
            DynamicObject shippingStatus = DynamicObjectUtils.getDynamicObject(data, "shippingstatus");
            deliveryEntity.set("deliverystatus", shippingStatus);
            // OCDBD渠道ID
            long deliveryChannelId = resultJson.getLongValue("deliverychannelid");
            // Zero channel or warehouse ids leave these fields empty, since fillCommonData does
            // not set them.
            if (deliveryChannelId != 0) {
                DynamicObject deliveryChannel = BusinessDataServiceHelper.loadSingle(deliveryChannelId, "ocdbd_channel");
                deliveryEntity.set("deliverdeliverybranchid", deliveryChannel);
            }
            // OCDBD仓库ID
            long channelWarehouseId = resultJson.getLongValue("channelwarehouseid");
            if (channelWarehouseId != 0) {
                DynamicObject stock = BusinessDataServiceHelper.loadSingle(channelWarehouseId, "ococic_warehouse");
                deliveryEntity.set("deliverstockid", stock);
            }
            // 库存组织ID
            long stockOrgId = resultJson.getLongValue("stockorgid");
            if (stockOrgId != 0) {
                DynamicObject stockOrg = BusinessDataServiceHelper.loadSingle(stockOrgId, "bos_org");
                deliveryEntity.set("inventoryorgid", stockOrg);
            }
            // ERP仓库ID
            long stockId = resultJson.getLongValue("warehouseid");
            // ERP warehouse comes from warehouseid in inventory data, unlike the stockid key used
            // on the policy path.
            if (stockId != 0) {
                DynamicObject erpStock = BusinessDataServiceHelper.loadSingle(stockId, "bd_warehouse");
                deliveryEntity.set("erpstockid", erpStock);
            }
            // 库存类型ID
            long invTypeId = resultJson.getLongValue("invtypeid");
            // Same fixed fallback type as in fillDeliveryDataAllowOverSale when the inventory row
            // carries none.
            invTypeId = (invTypeId == 0) ? 688884005529250816L : invTypeId;
            DynamicObject invType = BusinessDataServiceHelper.loadSingle(invTypeId, "bd_invtype");
            deliveryEntity.set("deliverystocktype", invType);
            // 保管者与货主
            fillInventoryData(data, deliveryEntity, resultJson);

            // 序号
            deliveryEntity.set("seq", seq);
            // Incremented after each row so that numbering follows the loop order.
            seq++;
        }
    }

    /**
     * 配送信息为空时，配送数量默认为商品行数量，配送方式取商品行的配送方式
     *
     * @param view        视图对象
     * @param data        商品行数据对象
     * @param entryEntity 分录行
     */
    public static void fillDeliveryData(IFormView view, DynamicObject data, DynamicObject entryEntity) {
        // 配送信息
        DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
        // Used when no allocation exists; it builds exactly one delivery row from the goods row
        // itself, with no service calls for quantities.
        if (deliveryEntities == null) {
            return;
        }

        // 清空配送信息
        deliveryEntities.clear();
        DynamicObject deliveryEntity = deliveryEntities.addNew();

        // 赋值商品物料等公共信息
        fillCommonData(data, deliveryEntity, new JSONObject());

        // 此时要货数量、可退待退数量为商品行的销售数量
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(data, "saleqty");
        // Quantities are copied from the goods row as they are, with no unit conversion, unlike
        // the two fill methods above.
        deliveryEntity.set("deliversaleqty", qty);
        deliveryEntity.set("deliveryavareturnqty", qty);
        // 基本单位数量
        BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(data, "baseunitqty");
        deliveryEntity.set("deliverybaseunitqty", baseUnitQty);

        // 辅助单位数量
        BigDecimal auxUnitQty = DynamicObjectUtils.getBigDecimal(data, "auxunitqty");
        deliveryEntity.set("deliveryauxunitqty", auxUnitQty);

        // 库存单位数量
        BigDecimal stockUnitQty = DynamicObjectUtils.getBigDecimal(data, "stockunitqty");
        deliveryEntity.set("deliverystockunitqty", stockUnitQty);

        // 配送方式取商品行的配送方式
        DynamicObject distributionMode = DynamicObjectUtils.getDynamicObject(data, "distributionmode");
        deliveryEntity.set("deliverymode", distributionMode);
        // 自提单不需要配送信息，所以选值自提的时候需要将isselfpickup设为是
        long distributionModeId = DynamicObjectUtils.getPkValue(distributionMode);
        // Uses the same two fixed mode ids as fillDeliveryDataAboutStock to raise isselfpickup.
        if (distributionModeId == 926601071999218688L || distributionModeId == 926601157210585088L) {
            deliveryEntity.set("isselfpickup", Boolean.TRUE);
        }

        // 仓库
        setStock(view, data, deliveryEntity);

        // 发货状态
        DynamicObject deliveryStatus = DynamicObjectUtils.getDynamicObject(data, "shippingstatus");

        // 库存类型取商品行的渠道库存类型
        Object invType = DynamicObjectUtils.getDynamicObject(data, "channelstocktypeid");

        // Bill type and business type come from the form's header entity, not from the goods row
        // passed in.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");

        // 退货单
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            // 销售类型
            String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
            // 无来源的退货单,发货状态默认为待拣货
            if (StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
                // Only a return bill whose business type is the no-source return gets this cached
                // status; every other bill keeps the goods row's shipping status.
                deliveryStatus = BusinessDataServiceHelper.loadSingleFromCache(DeliveryStatus.RETURN_WAIT_PICK, "ococic_deliverstatus");

                long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
                long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

                // 系统参数中配置了库存类型时优先使用
                Object sysStockType = SystemParamUtil.getChangeDefectDefInvType(orgId, branchId);
                // The system parameter for the org and branch replaces the row's channel stock
                // type only when it is non-null.
                if (sysStockType != null) {
                    invType = sysStockType;
                }
            }
        }
        // Both fields are written after the return-bill branch so that its overrides take effect.
        deliveryEntity.set("deliverystatus", deliveryStatus);
        deliveryEntity.set("deliverystocktype", invType);

        // 保管者与货主
        fillInventoryData(data, deliveryEntity, new JSONObject());

        // Always a single row, so its sequence is 1.
        deliveryEntity.set("seq", 1);
    }

    /**
     * 推送相关共用字段
     *
     * @param data         商品行数据对象
     * @param resultJson  返回数据集
     */
    public static void fillCommonData(DynamicObject data, DynamicObject deliveryEntity, JSONObject resultJson) {
        // 商品
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(data, "goodsid");
        // Copies the fields shared by every delivery row from the goods row. resultJson
        // contributes only the keeper and owner types and may be an empty object, in which case
        // the goods row's values are used. Callers run this before setting quantities and before
        // fillInventoryData.
        deliveryEntity.set("delivergoodsid", goods);

        // 物料
        DynamicObject material = DynamicObjectUtils.getDynamicObject(data, "materielid");
        deliveryEntity.set("deliverymaterial", material);
        // 条码
        DynamicObject barCode = DynamicObjectUtils.getDynamicObject(data, "barcode");
        deliveryEntity.set("deliverbarcodeid", barCode);
        // 品牌
        DynamicObject brand = DynamicObjectUtils.getDynamicObject(data, "brand");
        deliveryEntity.set("brandid", brand);
        // 商品分类
        DynamicObject goodsClass = DynamicObjectUtils.getDynamicObject(data, "goodsclass");
        deliveryEntity.set("delivergoodsclass", goodsClass);
        // 单位
        DynamicObject unit = DynamicObjectUtils.getDynamicObject(data, "unit");
        deliveryEntity.set("deliverunitid", unit);
        // 基本单位
        DynamicObject baseUnit = DynamicObjectUtils.getDynamicObject(data, "baseunit");
        deliveryEntity.set("deliverybaseunit", baseUnit);
        // 辅助单位
        DynamicObject auxUnit = DynamicObjectUtils.getDynamicObject(data, "auxunit");
        deliveryEntity.set("deliveryauxunit", auxUnit);
        // 库存单位
        DynamicObject stockUnit = DynamicObjectUtils.getDynamicObject(data, "stockunit");
        deliveryEntity.set("deliverystockunit", stockUnit);
        // 序列号单位
        DynamicObject serialUnit = DynamicObjectUtils.getDynamicObject(data, "fdeliveryserialunit");
        deliveryEntity.set("fdeliveryserialunit", serialUnit);

        // 商品库存状态
        DynamicObject stockStatus = DynamicObjectUtils.getDynamicObject(data, "channelstockstatusid");
        deliveryEntity.set("deliverystockstatus", stockStatus);
        // 详细地址
        String address = DynamicObjectUtils.getString(data, "customeraddress");
        deliveryEntity.set("address", address);

        // 行政区编码
        String adminDivisionId = DynamicObjectUtils.getString(data, "admindivisionid");
        // districtid is written only for a non-blank division code; otherwise the field keeps its
        // default.
        if (StringUtils.isNotBlank(adminDivisionId)) {
            deliveryEntity.set("districtid", adminDivisionId);
        }

        // 最终用户/收货人姓名
        String consignee = DynamicObjectUtils.getString(data, "customername");
        deliveryEntity.set("consignee", consignee);
        // 最终用户电话
        String phone = DynamicObjectUtils.getString(data, "customerphone");
        deliveryEntity.set("deliverphonenumber", phone);

        // 全地址
        if (StringUtils.isNotBlank(adminDivisionId) && !StringUtils.equals(adminDivisionId, "0")) {
            // The full address is built only when the division code is neither blank nor "0". In
            // those cases fulladdress is left unset.
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision");
            String fullName = DynamicObjectUtils.getString(adminDivision, "fullname");
            String fullAddress = "";
            if (StringUtils.isNotBlank(fullName)) {
                // Underscores are removed from the division's full name before the detail address
                // is appended. For example, "A_B_C" plus "No.1 Street" gives "ABCNo.1 Street"; a
                // blank full name gives an empty full address.
                fullAddress = fullName.replaceAll("_", "") + address;
            }
            deliveryEntity.set("fulladdress", fullAddress);
        }

        // 是否上门配送
        boolean isDelivery = DynamicObjectUtils.getBoolean(data, "isdelivery");
        deliveryEntity.set("deliverisdelivery", isDelivery);
        // 上门配送时间
        Date deliveryTime = DynamicObjectUtils.getDate(data, "deliverytime");
        deliveryEntity.set("deliverdeliverytime", deliveryTime);

        boolean isInstall = DynamicObjectUtils.getBoolean(data, "isinstall");
        deliveryEntity.set("deliverisinstall", isInstall);
        Date installTime = DynamicObjectUtils.getDate(data, "installtime");
        deliveryEntity.set("deliverinstalltime", installTime);

        // 自取日期
        boolean isSelfPickup = DynamicObjectUtils.getBoolean(data, "isselfpickup");
        // Callers may later raise this to true for the fixed self-pickup mode ids.
        deliveryEntity.set("isselfpickup", isSelfPickup);
        Date selfPickupTime = DynamicObjectUtils.getDate(data, "selfpickuptime");
        deliveryEntity.set("selfpickuptime", selfPickupTime);

        DynamicObject shippingStatus = DynamicObjectUtils.getDynamicObject(data, "shippingstatus");
        // Written here so every path has a status; fillDeliveryDataAllowOverSale,
        // fillDeliveryDataAboutStock and fillDeliveryData all overwrite it afterwards.
        deliveryEntity.set("deliverystatus", shippingStatus);
        boolean isNegativeSell = DynamicObjectUtils.getBoolean(data, "isnegativesell");
        // fillInventoryData reads this flag back from the delivery row to choose how keeper and
        // owner are resolved.
        deliveryEntity.set("deliveryisnegativesell", isNegativeSell);
        // 保管者类型
        String keeperType = resultJson.getString("keepertype");
        // Returned data wins over the goods row. With keepertype blank in resultJson, the row's
        // keepertype is used, and fillInventoryData later compares that value with "bos_org".
        if (StringUtils.isBlank(keeperType)) {
            keeperType = DynamicObjectUtils.getString(data, "keepertype");
        }
        deliveryEntity.set("deliverykeepertype", keeperType);
        // 货主类型
        String ownerType = resultJson.getString("ownertype");
        if (StringUtils.isBlank(ownerType)) {
            ownerType = DynamicObjectUtils.getString(data, "ownertype");
        }
        deliveryEntity.set("deliveryownertype", ownerType);
        // SN序列号主档
        DynamicObject snMainFile = DynamicObjectUtils.getDynamicObject(data, "snmainfile");
        deliveryEntity.set("snmainfile", snMainFile);
        // SN序列号/条形码
        String serialNum = DynamicObjectUtils.getString(data, "deliveryserialnumber");
        deliveryEntity.set("deliveryserialnumber", serialNum);
        // 批次/有效期
        String locCodeNum = DynamicObjectUtils.getString(data, "deliverylotnum");
        deliveryEntity.set("deliverylotnum", locCodeNum);

        // 来源行ID
        long srcDeliveryId = DynamicObjectUtils.getLong(data, "srcdeliveryentryid");
        // Links the delivery row to its source delivery row; copied as a plain long, which is 0
        // when the source has none.
        deliveryEntity.set("srcdeliveryentryid", srcDeliveryId);

        // 更换单/退货单
        boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(data, data);
        // The goods row is passed as both arguments; the return-related fields are copied only for
        // change-return or return rows.
        if (isChangeReturnOrReturn) {
            DynamicObject wbSrcDeliverStatus = DynamicObjectUtils.getDynamicObject(data, "wbsrcdeliverstatus");
            deliveryEntity.set("wbsrcdeliverstatus", wbSrcDeliverStatus);
            // 来源单据发货状态
            DynamicObject srcDeliverStatus = DynamicObjectUtils.getDynamicObject(data, "srcdeliverystatus");
            deliveryEntity.set("srcdeliverystatus", srcDeliverStatus);
            // 退货原因
            DynamicObject reason = DynamicObjectUtils.getDynamicObject(data, "returnreason");
            deliveryEntity.set("returnreason", reason);
            // 退货类型
            String type = DynamicObjectUtils.getString(data, "returntype");
            deliveryEntity.set("returntype", type);
        }
    }

    /**
     * 保管者与货主赋值
     *
     * @param data 商品行
     * @param item 配送行
     * @param resultJson   即时库存数据
     */
    public static void fillInventoryData(DynamicObject data, DynamicObject item, JSONObject resultJson) {
        // 默认取商品行的保管者与货主
        DynamicObject keeper = DynamicObjectUtils.getDynamicObject(data, "keeperid");
        // The goods row's keeper and owner are the default for every delivery row and remain
        // unless home delivery applies.
        DynamicObject owner = DynamicObjectUtils.getDynamicObject(data, "ownerid");
        // 是否上门配送
        boolean isDelivery = DynamicObjectUtils.getBoolean(item, "deliverisdelivery");
        // Only home-delivery rows change keeper or owner, and which branch applies depends on the
        // over-sale flag copied by fillCommonData.
        if (isDelivery) {
            boolean isNegativeSell = DynamicObjectUtils.getBoolean(item, "deliveryisnegativesell");

            // 允许负卖赋值
            if (isNegativeSell) {
                // For an over-sale row the keeper becomes the row's inventory org and the owner is
                // that org's default owner, so inventoryorgid must already be set on the item.
                keeper = DynamicObjectUtils.getDynamicObject(item, "inventoryorgid");
                long invOrgId = DynamicObjectUtils.getPkValue(item, "inventoryorgid");
                owner = InventoryUtils.getDefaultOwner(invOrgId);
            } else {
                // 保管者不为空且保管者类型为组织
                long keeperId = resultJson.getLongValue("keeperid");
                String keeperType = DynamicObjectUtils.getString(item, "deliverykeepertype");
                // A keeper from inventory data is used only if its id is non-zero and the row's
                // keeper type is "bos_org"; otherwise the goods row's keeper stays.
                if (keeperId != 0 && StringUtils.equals(keeperType, "bos_org")) {
                    keeper = BusinessDataServiceHelper.loadSingle(keeperId, "bos_org");
                }

                // 货主不为空且货主类型为组织
                long ownerId = resultJson.getLongValue("ownerid");
                String ownerType = DynamicObjectUtils.getString(item, "deliveryownertype");
                // The owner follows the same rule, using the owner id and the row's owner type.
                if (ownerId != 0 && StringUtils.equals(ownerType, "bos_org")) {
                    owner = BusinessDataServiceHelper.loadSingle(ownerId, "bos_org");
                }
            }
        }
        // 赋值保管者
        item.set("deliverykeeper", keeper);
        // 赋值货主
        item.set("deliveryowner", owner);
    }

    /**
     * 给分录上仓库相关信息赋值
     *
     * @param view  视图对象
     * @param data  单据数据对象
     * @param item  当前分录
     */
    public static void setStock(IFormView view, DynamicObject data, DynamicObject item) {
        // 配送渠道
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(data, "deliverdeliverybranchid");
        // Copies branch, channel warehouse, inventory org and ERP warehouse unchanged from the
        // goods row, with no loading or defaulting.
        item.set("deliverdeliverybranchid", branch);
        // 仓库
        DynamicObject stock = DynamicObjectUtils.getDynamicObject(data, "deliverstockid");
        item.set("deliverstockid", stock);
        // 库存组织
        DynamicObject stockOrg = DynamicObjectUtils.getDynamicObject(data, "inventoryorgid");
        item.set("inventoryorgid", stockOrg);

        // erp仓库
        DynamicObject erpStock = DynamicObjectUtils.getDynamicObject(data, "erpstockid");
        item.set("erpstockid", erpStock);
    }

    /**
     * 计算总的金额
     */
    public static void updatePriceAndAmount(IFormView view, DynamicObject dataEntity, DynamicObject entryEntity, int index) {
        // 获取单据组织
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // 销售网点
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 当前单据是否启用价格政策
        boolean isEnablePricePolicy = CommonUtil.formatObjectToBoolean(SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenblepricepolicy"));

        // Goods and barcode ids, together with the price-policy system parameter for the bill org
        // and branch, drive the retail price lookup for line index.
        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
        long barCodeId = DynamicObjectUtils.getPkValue(entryEntity, "barcode");

        // 设置零售价
        CommonUtils.setRetailPrice(view, entryEntity, goodsId, barCodeId, index, isEnablePricePolicy);
        // 更新价格与金额
        CommonUtils.updateBalPriceAndAmount(entryEntity);
        // After the balance price and amount update, the receivable and expected final amounts are
        // recalculated for the same row.
        updatePriceAndAmount(view, entryEntity);
    }

    /**
     * 应收金额更新 && 预定比例更新
     */
    public static void updatePriceAndAmount(IFormView view, DynamicObject dataEntity, DynamicObject entryRow) {
        // 预定时重新计算预定比例
        if (entryRow.getBoolean("isbook")) {
            // The deposit scale is recalculated only for booked rows, before the amount update.
            CommonUtils.updateDepositscale(entryRow);
        }

        // 单据金额更新
        // 转销售单单独计算规则
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        // Convert-to-sale bills use a separate amount calculation driven by quantity; all other
        // bill types fall through to the receivable and final amount update.
        if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            SaleAmountHelper.updateCvtAmountFieldsByQty(dataEntity, billTypeId, entryRow);
        } else {
            updatePriceAndAmount(view, entryRow);
        }
    }

    /**
     * Updates the receivable amount from the form model first, then the expected final amount of
     * the same row.
     */
    public static void updatePriceAndAmount(IFormView view, DynamicObject entryRow) {
        // 计算列表行的应收金额
        CommonUtils.updateReceivableAmount(view.getModel(), entryRow);
        // 预计订单最终金额
        CommonUtils.updateExpectFinalAmount(entryRow);
    }

    /**
     * 匹配负卖政策
     *
     * @param overSaleData  所有负卖政策
     * @param status        "1"：预计到货日期不晚于要货日期时使用负卖；"2"：提示预计到货日期晚于要货日期的负卖政策
     */
    public static boolean matchingOverSalePolicy(List<JSONObject> overSaleData, Map<String, Object> deliveryInfo, BigDecimal totalSaleQty, Date date, String status, Map<String, Object> result) {
        // An empty or null policy list returns false and leaves both maps untouched.
        if (CollectionUtils.isEmpty(overSaleData)) {
            return false;
        }
        boolean isOverSale = false;

        // 按预计到货日期排序
        overSaleData = overSaleData.stream().filter(x -> x.get("exparrdate") != null)
            .sorted(Comparator.comparing(r -> r.getDate("exparrdate"))).collect(Collectors.toList());
        // Policies without an expected arrival date are dropped and the rest sorted in ascending
        // date order; an unknown status matches nothing and returns false.
        switch (status) {
            case "1":
                // Walking from the end picks the latest arrival date that still qualifies. With
                // arrivals on the 1st, 5th and 10th and a requested date of the 8th, the 10th is
                // skipped for being late and the 5th is taken if its quantity covers the sale.
                for (int i = overSaleData.size() - 1; i >= 0; i--) {
                    BigDecimal canOverSaleQty = overSaleData.get(i).getBigDecimal("canoversaleqty");
                    Date expirationDate = overSaleData.get(i).getDate("exparrdate");
                    // A policy qualifies only if its over-sale quantity is present and at least
                    // totalSaleQty, and it arrives on or before the requested date; an equal date
                    // also passes.
                    if (!ObjectUtils.isEmpty(canOverSaleQty) &&
                        canOverSaleQty.compareTo(totalSaleQty) >= 0 && expirationDate.compareTo(date) <= 0) {
                        deliveryInfo.put("isnegativesell", Boolean.TRUE);
                        deliveryInfo.put("oversalepolicyid", overSaleData.get(i).getLongValue("id"));
                        deliveryInfo.put("oversalepolicyentryid", overSaleData.get(i).getLongValue("entryid"));
                        deliveryInfo.put("data", overSaleData.get(i));

                        // 赋值返参
                        result.put("isSuccess", Boolean.TRUE);
                        result.put("errorMsg", "");
                        result.put("deliveryData", deliveryInfo);

                        isOverSale = true;
                        return isOverSale;
                    }
                }
                // No qualifying policy; result is left untouched so the caller goes on to the
                // inventory check.
                return isOverSale;

            case "2":
                // 找出数量满足但预计到货日期晚于要货日期的负卖政策
                overSaleData = overSaleData.stream().filter(
                    x -> !ObjectUtils.isEmpty(x.getBigDecimal("canoversaleqty")) &&
                        x.getBigDecimal("canoversaleqty").compareTo(totalSaleQty) >= 0 && x.getDate("exparrdate").compareTo(date) > 0)
                    .collect(Collectors.toList());

                // The filtered list keeps the ascending order, so index 0 is the earliest
                // late-arriving policy.
                if (!overSaleData.isEmpty()) {
                    // 取最早到货的负卖政策作为提示
                    JSONObject overSaleItem = overSaleData.get(0);

                    // The item name shown in the hint is loaded by the policy's itemid.
                    DynamicObject item = BusinessDataServiceHelper.loadSingle(overSaleData.get(0).getLong("itemid"), "ocdbd_iteminfo", "name");
                    String itemName = item.get("name").toString();
                    // The date is formatted in the default locale. The quantity goes through
                    // intValue, which drops the fraction, so 2.5 is shown as 2.
                    DateFormat dateFormat = DateFormat.getDateInstance();
                    String message = String.format("商品 %s 存在预计到货日期为 %s 的，可负卖数量为 %s 的负卖政策，可修改配送时间，执行负卖。",
                        itemName, dateFormat.format(overSaleItem.getDate("exparrdate")), overSaleItem.getBigDecimal("canoversaleqty").intValue());
                    result.put("isSuccess", Boolean.FALSE);
                    result.put("errorMsg", message);
                    result.put("deliveryData", null);

                    // Returns true even though isSuccess is false, so the caller stops and shows
                    // this hint instead of the generic shortage message.
                    isOverSale = true;
                }
                break;
            default:
                break;
        }
        return isOverSale;
    }

    /**
     * 精确匹配库存，逐个商品行校验库存共享规则、负卖政策与即时库存
     */
    public static List<Map<String, Object>> exactMatchingDeliveryInfo(List<Map<String, Object>> params) {
        // Returns one map per input row, in input order, holding seq, success and message, where
        // seq identifies the goods row.
        List<Map<String, Object>> result = new ArrayList<>(0);

        // 1、获取库存共享规则传参
        List<JSONObject> distRulesParams = new ArrayList<>(0);
        // Rule requests for all rows are sent in one call, so rules come back mixed and must be
        // matched to rows below.
        for (Map<String, Object> param : params) {
            distRulesParams.addAll(getDistributionRuleParams(param));
        }

        // 2、调用库存共享规则获取配送数据
        List<JSONObject> distributionRules = getDistributionRules(distRulesParams);

        // 3、获取负卖政策传参
        List<JSONObject> overSaleParams = new ArrayList<>(0);
        for (Map<String, Object> param : params) {
            // Dateless rows add no policy request. Each dated row gets one request per rule in the
            // combined rule list.
            if (param.get("deliveryDate") == null) {
                continue;
            }
            overSaleParams.addAll(getOverSaleParams(distributionRules, param));
        }

        // 4、获取负卖政策返参
        List<JSONObject> overSaleData = getOverSaleData(overSaleParams);

        for (Map<String, Object> param : params) {
            // 商品销售数量
            BigDecimal totalSaleQty = CommonUtil.formatObjectToDecimal(param.get("unitQty"));
            // 要货日期
            Date date = (Date) param.get("deliveryDate");
            // 商品分录序号
            int seq = CommonUtil.formatObjectToInt(param.get("seq"));
            // 是否是赠品
            boolean isPresent = CommonUtil.formatObjectToBoolean(param.get("ispresent"));

            // 条件
            long adminDivisionId = CommonUtil.formatObejctToLong(param.get("adminDivisionId"));
            long itemId = CommonUtil.formatObejctToLong(param.get("itemId"));
            long stockOrgId = CommonUtil.formatObejctToLong(param.get("stockOrgId"));
            long stockId = CommonUtil.formatObejctToLong(param.get("warehouseId"));
            long distributionModeId = CommonUtil.formatObejctToLong(param.get("distributionModeId"));

            // A rule belongs to this row only if item, admin division, warehouse, stock org and
            // distribution mode all match. getLong gives a boxed Long that is unboxed for the
            // comparison with the row's long values.
            List<JSONObject> distributionRule = distributionRules.stream()
                .filter(x -> x.getLong("itemId") == itemId &&
                    x.getLong("adminDivisionId") == adminDivisionId &&
                    x.getLong("warehouseId") == stockId &&
                    x.getLong("stockOrgId") == stockOrgId &&
                    x.getLong("distributionModeId") == distributionModeId
                )
                .collect(Collectors.toList());

            // With no matching rule the row fails at once and neither policies nor inventory are
            // checked for it.
            if (ObjectUtils.isEmpty(distributionRule)) {
                Map<String, Object> map = new HashMap<>(0);
                map.put("seq", seq);
                map.put("success", Boolean.FALSE);
                map.put("message", "商品为配送，请先维护库存共享规则。");
                result.add(map);
                continue;
            }

            // 使用负卖政策
            if (!isPresent && date != null && exactMatchOverSalePolicy(totalSaleQty, date, overSaleData.stream()
                .filter(x -> x.getLongValue("itemid") == itemId).collect(Collectors.toList()))) {
                // Gift rows and dateless rows skip policies. Others match only against the
                // policies for their own itemid, using the same accept rule as stage "1" but with
                // no side effects.
                Map<String, Object> map = new HashMap<>(0);
                map.put("seq", seq);
                map.put("success", Boolean.TRUE);
                map.put("message", "商品使用负卖政策匹配。");
                result.add(map);
                continue;
            }
            // 不使用负卖政策则精确匹配库存
            // 从即时库存查询获取可用库存
            List<JSONObject> detailInfo = queryInventory(param, distributionRule, totalSaleQty);

            // 存在库存 库存充足
            if (!CollectionUtils.isEmpty(detailInfo)) {
                Map<String, Object> map = new HashMap<>(0);
                map.put("seq", seq);
                map.put("success", Boolean.TRUE);
                map.put("message", "商品库存满足。");
                result.add(map);
                continue;
            }
            // 库存不足
            Map<String, Object> map = new HashMap<>(0);
            // Reached when the rules exist but the allocation came back empty.
            map.put("seq", seq);
            map.put("success", Boolean.FALSE);
            map.put("message", "商品库存不足。");
            result.add(map);
        }
        return result;
    }

    /**
     * 构建自定义参数定义
     */
    public static Map<String, Object> buildCustomParams(DynamicObject dataEntity, int index) {
        // Collects header values for line index; the index is kept so that results can be tied
        // back to the line.
        Map<String, Object> customParams = new HashMap<>(7);

        // 记录一下行号
        customParams.put("index", index);
        // 销售渠道
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        customParams.put("salebranchid", branchId);
        // 单据组织
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        customParams.put("bizorgid", bizOrgId);
        // 单据日期
        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        customParams.put("bizdate", bizDate);
        // 基础单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        customParams.put("basebilltype", billTypeId);
        // 币别
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        customParams.put("currencyid", currencyId);
        // 来源单据ID
        long srcBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        customParams.put("sourcebillid", srcBillId);
        // 销售类型
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        customParams.put("biztype", bizType);

        return customParams;
    }

    /**
     * 根据商品设置信息
     *
     * @param goods         商品
     */
    public static void buildCustomParamsAboutGoods(Map<String, Object> customParams, DynamicObject goods) {
        // 商品
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        // When the line comes from goods, the sale quantity defaults to 1; the barcode key is not
        // set on this path.
        customParams.put("goodsid", goodsId);

        // 物料
        long materialId = DynamicObjectUtils.getPkValue(goods, "material");
        customParams.put("materielid", materialId);

        // 销售数量
        customParams.put("saleqty", BigDecimal.ONE);
    }

    /**
     * 根据条码设置信息
     *
     * @param barCode       条码
     */
    public static void buildCustomParamsAboutBarCode(Map<String, Object> customParams, DynamicObject barCode) {
        // 商品
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(barCode, "item");
        // When the line comes from a barcode, goods and material are taken from the barcode
        // record, and the sale quantity again defaults to 1.
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        customParams.put("goodsid", goodsId);

        // 条码
        long barCodeId = DynamicObjectUtils.getPkValue(barCode);
        customParams.put("barcode", barCodeId);

        // 物料
        long materialId = DynamicObjectUtils.getPkValue(barCode, "materiel");
        customParams.put("materielid", materialId);

        // 销售数量
        customParams.put("saleqty", BigDecimal.ONE);
    }

    /**
     * 根据其他信息设置信息
     *
     * @param entryEntity   订单行
     */
    public static void buildCustomParamsAboutOther(DynamicObject entryEntity, Map<String, Object> customParams) {
        // 商品
        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
        // Takes the ids and the actual sale quantity from an existing order line instead of
        // defaulting to 1.
        customParams.put("goodsid", goodsId);

        // 物料
        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materielid");
        customParams.put("materielid", materialId);

        // 条码
        long barCodeId = DynamicObjectUtils.getPkValue(entryEntity, "barcode");
        customParams.put("barcode", barCodeId);

        // 销售数量
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
        customParams.put("saleqty", saleQty);
    }

    /**
     * 零售价格策略信息获取 && 来源单据行ID信息获取
     */
    public static void buildCustomParamsAboutSale(DynamicObject entryEntity, Map<String, Object> customParams) {
        // 基本信息
        // 单位
        long unitId = DynamicObjectUtils.getPkValue(entryEntity, "unit");
        customParams.put("unit", unitId);

        // 销售信息
        // 售卖价
        BigDecimal retailPrice = DynamicObjectUtils.getBigDecimal(entryEntity, "retailprice");
        customParams.put("retailprice", retailPrice);
        // 折扣价
        BigDecimal discountPrice = DynamicObjectUtils.getBigDecimal(entryEntity, "discountprice");
        customParams.put("discountprice", discountPrice);
        // 折扣率
        BigDecimal discountRate = DynamicObjectUtils.getBigDecimal(entryEntity, "discountrate");
        customParams.put("discountrate", discountRate);
        // 是否控价
        boolean isControlPrice = DynamicObjectUtils.getBoolean(entryEntity, "iscontrolprice");
        customParams.put("iscontrolprice", isControlPrice);
        // 价格政策
        String policyTypeName = DynamicObjectUtils.getString(entryEntity, "pricetypename");
        customParams.put("pricetypename", policyTypeName);
        String policyTypeId = DynamicObjectUtils.getString(entryEntity, "pricetype");
        // The price type id is stored under the key priority, not pricetype.
        customParams.put("priority", policyTypeId);
        // 是否赠品
        boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
        customParams.put("ispresent", isPresent);
        // 导购
        long saleManId = DynamicObjectUtils.getPkValue(entryEntity, "goodssaler");
        customParams.put("goodssaler", saleManId);
        // 导购部门
        long saleDeptId = DynamicObjectUtils.getPkValue(entryEntity, "saledepartment");
        customParams.put("saledepartment", saleDeptId);
        // 供应商
        long supplierId = DynamicObjectUtils.getPkValue(entryEntity, "supplier");
        customParams.put("supplier", supplierId);
        // 尾款
        BigDecimal finalPayment = DynamicObjectUtils.getBigDecimal(entryEntity, "finalpayment");
        customParams.put("finalpayment", finalPayment);
        // 尾款比例
        BigDecimal finalScale = DynamicObjectUtils.getBigDecimal(entryEntity, "finalpaymentscale");
        customParams.put("finalpaymentscale", finalScale);
        // 来源单据行ID
        long srcEntryId = DynamicObjectUtils.getLong(entryEntity, "srcbillentryid");
        customParams.put("srcbillentryid", srcEntryId);

        // 税率
        long taxRateId = DynamicObjectUtils.getPkValue(entryEntity, "taxrateid");
        customParams.put("taxrateid", taxRateId);
        BigDecimal taxRate = DynamicObjectUtils.getBigDecimal(entryEntity, "taxrate");
        customParams.put("taxrate", taxRate);

        // 销售属性
        long saleAttrId = DynamicObjectUtils.getPkValue(entryEntity, "saleattr");
        customParams.put("saleattr", saleAttrId);
    }

    /**
     * 金额字段
     */
    public static void buildCustomParamsAboutAmt(DynamicObject entryEntity, Map<String, Object> customParams) {
        // Every amount-typed property of the entry is copied under its own field name, so any
        // amount field on the entry type is included without listing it here.
        DataEntityPropertyCollection properties = entryEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof AmountProp) {
                String fieldKey = property.getName();
                BigDecimal amt = DynamicObjectUtils.getBigDecimal(entryEntity, fieldKey);
                customParams.put(fieldKey, amt);
            }
        }

    }

    /**
     * 预定信息
     */
    public static void buildCustomParamsAboutBook(DynamicObject entryEntity, Map<String, Object> customParams) {
        // 是否预定
        boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
        // Booking flags, deposit values and the expected pickup date are copied as read; missing
        // values arrive as the helper's defaults.
        customParams.put("isbook", isBook);
        // 预定金额
        BigDecimal deposit = DynamicObjectUtils.getBigDecimal(entryEntity, "deposit");
        customParams.put("deposit", deposit);
        // 预定比例
        BigDecimal depositScale = DynamicObjectUtils.getBigDecimal(entryEntity, "depositscale");
        customParams.put("depositscale", depositScale);
        // 期望提货日期
        Date expectTakeOrderDate = DynamicObjectUtils.getDate(entryEntity, "expecttakeorderdate");
        customParams.put("expecttakeorderdate", expectTakeOrderDate);
        // 预定类型
        String bookType = DynamicObjectUtils.getString(entryEntity, "booktype");
        customParams.put("booktype", bookType);
        // 预定付款方式
        String bookPayType = DynamicObjectUtils.getString(entryEntity, "bookpaytype");
        customParams.put("bookpaytype", bookPayType);
        // 是否允许预定
        boolean isAllowBook = DynamicObjectUtils.getBoolean(entryEntity, "isallowbook");
        customParams.put("isallowbook", isAllowBook);
    }

    public static long getBarCodeIdByGoods(long branchId, long currencyId, long goodsId) {
        // 获取商品的第一个条码ID
        List<Long> lstBarCodeId = F7Util.getBarCodeIdListByGoodsId(branchId, currencyId, goodsId);
        // Returns the first barcode id from the list the helper provides, or 0 when the goods has
        // none.
        long barCodeId = 0;
        if (!CollectionUtils.isEmpty(lstBarCodeId)) {
            barCodeId = lstBarCodeId.get(0);
        }
        return barCodeId;
    }

    private static boolean exactMatchOverSalePolicy(BigDecimal totalSaleQty, Date date, List<JSONObject> overSaleData) {
        // Uses the same acceptance rule as stage "1" of matchingOverSalePolicy, but only reports
        // whether some policy qualifies; since only existence matters, the scan order does not
        // change the answer.
        boolean isExists = false;
        if (CollectionUtils.isEmpty(overSaleData)) {
            return false;
        }
        // 按预计到货日期排序
        overSaleData = overSaleData.stream().filter(x -> x.get("exparrdate") != null)
            .sorted(Comparator.comparing(r -> r.getDate("exparrdate"))).collect(Collectors.toList());
        for (int i = overSaleData.size() - 1; i >= 0; i--) {
            BigDecimal canOverSaleQty = overSaleData.get(i).getBigDecimal("canoversaleqty");
            Date exparrdate = overSaleData.get(i).getDate("exparrdate");
            if (!ObjectUtils.isEmpty(canOverSaleQty) &&
                canOverSaleQty.compareTo(totalSaleQty) >= 0 && exparrdate.compareTo(date) <= 0) {
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    private static List<JSONObject> queryInventory(Map<String, Object> param, List<JSONObject> distributionRules, BigDecimal totalSaleQty) {
        // 从即时库存查询获取可用库存
        List<JSONObject> detailInfo = new ArrayList<>();
        // Requests are deduplicated by warehouse and stock org before the inventory call.
        List<JSONObject> inventoryParams = getInventoryParams(distributionRules, param);
        LOG.info("即时库存传参：" + SerializationUtils.toJsonString(inventoryParams));
        // 获取库存返参
        List<JSONObject> inventoryInfo = getInventoryInfo(inventoryParams);
        LOG.info("即时库存传参：" + SerializationUtils.toJsonString(inventoryInfo));

        if (!CollectionUtils.isEmpty(inventoryInfo)) {
            // Drops entries whose invstatus is the string "3" and entries with no detail list, so
            // only usable warehouses count toward the total.
            inventoryInfo = inventoryInfo.stream().filter(
                    x -> !StringUtils.equals(x.getString("invstatus"), "3") &&
                        !ObjectUtils.isEmpty(x.get("invdetailinfolist"))
                )
                .collect(Collectors.toList());

            // 存在库存
            if (!CollectionUtils.isEmpty(inventoryInfo)) {
                // 总的库存
                BigDecimal totalInvQty = inventoryInfo.stream().map(x -> x.getBigDecimal("sumAvbBaseQty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 组合库存满足销售订单数量
                if (totalInvQty.compareTo(CommonUtil.formatObjectToDecimal(param.get("baseUnitQty"))) >= 0) {
                    // Allocates warehouse by warehouse until totalSaleQty is reached, but only if
                    // the combined sumAvbBaseQty covers the row's baseUnitQty. For a sale of 10
                    // with first-detail quantities 4, 3 and 5, the running sums 4 and 7 stay below
                    // 10 and take 4 and 3; the sum 12 reaches 10, takes 10 - 7 = 3, and stops.
                    BigDecimal sumInvQty = BigDecimal.ZERO;
                    BigDecimal preInvQty = BigDecimal.ZERO;
                    for (JSONObject item : inventoryInfo) {
                        // Only the first detail entry of each warehouse is used and rewritten; any
                        // other entries are ignored.
                        List<JSONObject> detail = item.getJSONArray("invdetailinfolist").toJavaList(JSONObject.class);
                        sumInvQty = sumInvQty.add(detail.get(0).getBigDecimal("availableqty"));
                        if (sumInvQty.compareTo(totalSaleQty) < 0) {
                            // While the running sum is still short, the entry receives its full
                            // available quantity, computed as the running sum minus the previous
                            // running sum.
                            detail.get(0).put("availableqty", sumInvQty.subtract(preInvQty));
                            detailInfo.add(detail.get(0));
                            preInvQty = sumInvQty;
                        } else {
                            // The last entry is capped at the remainder so the allocations add up
                            // exactly to totalSaleQty.
                            detail.get(0).put("availableqty", totalSaleQty.subtract(preInvQty));
                            detailInfo.add(detail.get(0));
                            break;
                        }
                    }
                }
            }
        }

        // Empty when inventory is missing, all filtered out, or short of the base quantity;
        // callers treat empty as insufficient stock.
        return detailInfo;
    }

    /**
     * 设置配送行的单据ID与原始行ID
     *
     * @param dataEntity 订单单据的实体
     * @param entityId   实体ID
     */
    public static void setDeliveryBillId(DynamicObject dataEntity, String entityId) {
        // 仅处理销售订单
        if (!StringUtils.equals(entityId, "ocpos_saleorder")) {
            // Only the sale order entity is processed; any other entity id returns without
            // changes.
            return;
        }

        // 期初单据不处理
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
        // Opening-balance bills keep their delivery rows unchanged.
        if (isInitBill) {
            return;
        }

        // 获取商品行
        DynamicObjectCollection goodsEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntities)) {
            return;
        }

        for (DynamicObject goodsEntity : goodsEntities) {
            // 联营商品行不处理
            String operationMode = DynamicObjectUtils.getString(goodsEntity, "operationmodel");
            // Operation mode "0" marks the goods row as joint and excludes it.
            boolean isJoint = StringUtils.equals(operationMode, "0");

            // 商品分类 {服务品\金额| 不需要配送}
            long goodsClassId = DynamicObjectUtils.getPkValue(goodsEntity, "goodsclass");
            // Rows in two fixed goods classes are excluded, as are booked, over-sale and
            // change-new gift rows.
            boolean isService = goodsClassId == 870946434386494464L;
            boolean isAmt = goodsClassId == 870946349007286272L;

            // 是否预定\负卖
            boolean isBook = DynamicObjectUtils.getBoolean(goodsEntity, "isbook");
            boolean isNegativeSell = DynamicObjectUtils.getBoolean(goodsEntity, "isnegativesell");
            // 是否换新赠品
            boolean isChange = DynamicObjectUtils.getBoolean(goodsEntity, "ischangenewgift");

            // 不需要配送
            if (isJoint || isService || isAmt || isBook || isNegativeSell || isChange) {
                continue;
            }

            // 获取配送行数据
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(goodsEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }

            for (DynamicObject deliveryEntity : deliveryEntities) {

                // 配送方式
                long distributionModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");

                // Delivery rows with this one fixed mode id keep their existing bill and original
                // entry ids.
                boolean isVenderSell = distributionModeId == 1098521642067513344L;
                // 该配送方式不赋值
                if (isVenderSell) {
                    continue;
                }

                // 单据ID
                long billId = DynamicObjectUtils.getPkValue(dataEntity);
                // Every remaining delivery row gets the header's primary key as billid.
                deliveryEntity.set("billid", billId);
                // 配送行ID
                long detailId = DynamicObjectUtils.getPkValue(deliveryEntity);
                // originalentryid is set to the delivery row's own primary key.
                deliveryEntity.set("originalentryid", detailId);
            }
        }
    }
}
