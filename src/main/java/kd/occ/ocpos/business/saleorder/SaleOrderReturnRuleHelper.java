/*
 * Decides whether delivery lines of a sale order or sale return may be returned or refunded, by
 * matching each line's pair of delivery mode and delivery status against enabled, audited entries
 * of the ococic_returnrule form. It then writes the matched rule's outcomes back into return
 * delivery lines. The public entry methods first check the org and branch system parameter, then
 * flatten the salesorderdelivery sub-entries of the goods lines. They group those lines under
 * "modeId_statusId" keys, query the rules with one OR-ed filter and hand back a map with
 * "success", "msg" and, on success, "returnrulemap". fillSaleReturnEntryByReturnRule consumes that
 * "returnrulemap", which is keyed the same way. Every method is static and no state is shared
 * between calls.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 退货规则匹配帮助类
 * @description：用于判断货品是否可以进行退货和退款，并依据退货规则填充退货分录（库存类型、配送方式、默认退货仓等）
 */
public class SaleOrderReturnRuleHelper {
    /**
     * 售后适配规则
     * @param params 参数
     * @return 规则集合
     */
    @SdkDeprecated
    public static List<Map<String, Object>> matchReturnRule(List<Map<String, Object>> params) {
        // An empty parameter list returns an empty result at once, before any filter is built or
        // any query runs.
        if (CollectionUtils.isEmpty(params)) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(0);
        QFilter ruleFilter = null;
        // Each parameter contributes one (mode AND status) clause. For example, params (mode 10,
        // status 20) and (mode 11, status 21) give (mode=10 and status=20) or (mode=11 and
        // status=21).
        for (Map<String, Object> param : params) {
            // Each parameter matches on delivery mode AND delivery status; the parameters are OR-ed.
            QFilter filter = new QFilter("ruleentry.distributionmode.id", "=", param.get("deliverymodeid"));
            filter.and("ruleentry.deliverstates.id", "=", param.get("deliverystatusid"));
            ruleFilter = ruleFilter == null ? filter : ruleFilter.or(filter);
        }
        // ruleFilter is non-null here because params was checked as non-empty above.
        filters.add(ruleFilter);
        filters.add(F7Utils.getCommonStatusFilter());
        String selectFields = "id, ruleentry.id, ruleentry.distributionmode.id, ruleentry.deliverstates.id," +
                " ruleentry.isreturn, ruleentry.isrefund, ruleentry.istodeliveryorg, ruleentry.istosaleorg" +
                ",ruleentry.ischangeappoint,ruleentry.ischangeaddr";
        // Each row carries one rule entry's fields, which are read back below by their dotted
        // ruleentry names.
        DynamicObjectCollection returnRules = QueryServiceHelper.query("ococic_returnrule", selectFields, filters.toArray(new QFilter[filters.size()]));

        if (CollectionUtils.isEmpty(returnRules)) {
            return new ArrayList<>();
        }


        List<Map<String, Object>> list = new ArrayList<>();
        // Each row becomes a plain map of eight flags and ids. The rule id is selected in the
        // query but not copied into the map.
        for (DynamicObject returnRule : returnRules) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("distributionmode", returnRule.get("ruleentry.distributionmode.id"));
            map.put("deliverstates", returnRule.get("ruleentry.deliverstates.id"));
            map.put("isreturn", returnRule.get("ruleentry.isreturn"));
            map.put("isrefund", returnRule.get("ruleentry.isrefund"));
            map.put("istodeliveryorg", returnRule.get("ruleentry.istodeliveryorg"));
            map.put("istosaleorg", returnRule.get("ruleentry.istosaleorg"));
            map.put("ischangeappoint", returnRule.get("ruleentry.ischangeappoint"));
            map.put("ischangeaddr", returnRule.get("ruleentry.ischangeaddr"));
            list.add(map);
        }
        return list;
    }

    /**
     * 是否匹配到退货规则
     * @param distModeId
     * @param deliverstatus
     * @return
     */
    public static boolean isMatchReturnRule(Object distModeId, String deliverstatus) {
        // The method returns true as soon as any entry with this mode, this status and isreturn
        // "1" exists. No enable or audit condition is added to this query.
        QFilter qFilter = new QFilter("ruleentry.distributionmode", "=", distModeId);
        qFilter.and("ruleentry.deliverstates", "=", deliverstatus);
        qFilter.and("ruleentry.isreturn", "=", "1");
        DynamicObject rule = QueryServiceHelper.queryOne("ococic_returnrule", "id", qFilter.toArray());
        if (rule == null) {
            return false;
        }
        return true;
    }

    /**
     * 依据销售订单的配送明细匹配退货规则
     *
     * @param saleOrder
     * @return
     */
    public static Map<String, Object> matchRedReturnRuleBySaleOrder(DynamicObject saleOrder, String deliveryStatusKey) {
        // The org and branch ids select the system parameter that switches return-rule control on
        // or off.
        long bizOrgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
        boolean isCtrlWithReturnRule = SystemParamUtil.getIsCtrlWithReturnRule(bizOrgId, branchId);
        // A null result means the check is switched off, so callers must treat null as "no
        // restriction" rather than as a failure map.
        if (!isCtrlWithReturnRule) {
            return null;
        }
        //1.获取销售订单商品分录信息
        DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
        List<DynamicObject> lstDeliveryEntry = matchRuleByEntry(goodsEntryEntity);
        // A document whose goods lines yield no delivery lines also returns null, the same value
        // as the switched-off case.
        if (CollectionUtils.isEmpty(lstDeliveryEntry)) {
            return null;
        }
        return matchReturnRuleBySubEntry(lstDeliveryEntry, deliveryStatusKey);
    }

    /**
     * 依据退货单的配送明细匹配退款规则
     * @param saleReturn
     * @return
     */
    public static Map<String, Object> matchRedRefundRuleBySaleOrder(DynamicObject saleReturn) {
        // The refund check uses the same system parameter as the return check, read from the
        // return document's org and branch.
        long bizOrgId = DynamicObjectUtils.getPkValue(saleReturn, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
        boolean isCtrlWithReturnRule = SystemParamUtil.getIsCtrlWithReturnRule(bizOrgId, branchId);
        if (!isCtrlWithReturnRule) {
            return null;
        }
        //1.获取销售退货商品分录信息
        DynamicObjectCollection goodsEntryEntity = saleReturn.getDynamicObjectCollection("goodsentryentity");
        List<DynamicObject> lstDeliveryEntry = matchRuleByEntry(goodsEntryEntity);
        if (CollectionUtils.isEmpty(lstDeliveryEntry)) {
            return null;
        }
        // Return documents keep their delivery status in "deliverystatus", so the key is fixed
        // here, unlike the sale-order variant where the caller passes it.
        return matchRefundRuleBySubEntry(lstDeliveryEntry, "deliverystatus");
    }


    /**
     * Unlike matchRedReturnRuleBySaleOrder, this skips the system parameter check and matches the
     * given goods lines directly.
     */
    public static Map<String, Object> matchReturnRuleByEntry(DynamicObjectCollection goodsEntryEntity, String deliveryStatusKey) {

        List<DynamicObject> lstDeliveryEntry = matchRuleByEntry(goodsEntryEntity);
        if (CollectionUtils.isEmpty(lstDeliveryEntry)) {
            return null;
        }
        return matchReturnRuleBySubEntry(lstDeliveryEntry, deliveryStatusKey);
    }

    /**
     * This is the refund counterpart of matchReturnRuleByEntry. It also skips the parameter check
     * and reads status from "deliverystatus".
     */
    public static Map<String, Object> matchRefundRuleByEntry(DynamicObjectCollection goodsEntryEntity) {

        List<DynamicObject> lstDeliveryEntry = matchRuleByEntry(goodsEntryEntity);
        if (CollectionUtils.isEmpty(lstDeliveryEntry)) {
            return null;
        }
        return matchRefundRuleBySubEntry(lstDeliveryEntry, "deliverystatus");
    }

    /**
     * 依据发货方式、发货状态查询售后规则
     *
     * @param subDeliveryEntry
     * @param deliveryStatusKey 销售订单 srcdeliverystatus  退货单 deliverystatus
     * @return
     */
    public static Map<String, Object> matchReturnRuleBySubEntry(List<DynamicObject> subDeliveryEntry, String deliveryStatusKey) {
        // The grouping fails when any delivery line lacks a mode or a status. That failure map,
        // with success false and a message, is returned unchanged.
        Map<String, Object> resultRuleMap = assembleDeliveryModeBySubEntry(subDeliveryEntry, deliveryStatusKey);
        if (!CommonUtil.formatObjectToBoolean(resultRuleMap.get("success"))) {
            return resultRuleMap;
        }
        // "keymap" is present only on the success path, so this cast runs only after success was
        // confirmed.
        Map<String, Map<String, DynamicObject>> deliveryModeAndStatusMap = (Map<String, Map<String, DynamicObject>>) resultRuleMap.get("keymap");
        // Passing false makes the rule check read isreturn; the refund variant passes true and
        // checks isrefund instead.
        return matchReturnRuleByModeAndStatus(deliveryModeAndStatusMap, deliveryStatusKey, false);
    }

    /**
     * 依据发货方式、发货状态查询退货规则
     * @param subDeliveryEntry
     * @param deliveryStatusKey
     * @return
     */
    public static Map<String, Object> matchRefundRuleBySubEntry(List<DynamicObject> subDeliveryEntry, String deliveryStatusKey) {
        Map<String, Object> resultRuleMap = assembleDeliveryModeBySubEntry(subDeliveryEntry, deliveryStatusKey);
        if (!CommonUtil.formatObjectToBoolean(resultRuleMap.get("success"))) {
            return resultRuleMap;
        }
        Map<String, Map<String, DynamicObject>> deliveryModeAndStatusMap = (Map<String, Map<String, DynamicObject>>) resultRuleMap.get("keymap");
        return matchReturnRuleByModeAndStatus(deliveryModeAndStatusMap, deliveryStatusKey, true);
    }


    /**
     * Lines flagged isbook and lines whose saleoption is "1" are skipped. Goods lines without
     * delivery sub-entries add nothing, so the result can be empty even when goods lines exist.
     */
    private static List<DynamicObject> matchRuleByEntry(DynamicObjectCollection goodsEntryEntity) {
        List<DynamicObject> lstDeliveryEntry = new ArrayList<>();
        //1.获取销售订单商品分录信息
        for (DynamicObject goods : goodsEntryEntity) {
            boolean isBook = goods.getBoolean("isbook");
            if (isBook) {
                continue;
            }
            String saleoption = DynamicObjectUtils.getString(goods, "saleoption");
            if(StringUtils.equals(saleoption, "1")){
                continue;
            }
            //2.获取销售订单配货明细信息
            DynamicObjectCollection deliveryEntry = goods.getDynamicObjectCollection("salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntry)) {
                continue;
            }
            lstDeliveryEntry.addAll(deliveryEntry);
        }
        return lstDeliveryEntry;
    }

    /**
     * Delivery lines are grouped by "modePk_statusPk", and the first line seen for a key supplies
     * its mode and status objects. For example, lines (5,7), (5,7) and (5,8) give the two keys
     * "5_7" and "5_8". An empty list still reports success, with an empty keymap.
     */
    private static Map<String, Object> assembleDeliveryModeBySubEntry(List<DynamicObject> lstDeliveryEntry, String deliveryStatusKey) {
        Map<String, Object> resultRuleMap = new HashMap<>();
        Map<String, Map<String, DynamicObject>> deliveryModeAndStatusMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(lstDeliveryEntry)) {
            for (DynamicObject deliveryEntry : lstDeliveryEntry) {
                //配送明细的配送方式、发货状态不能为空
                DynamicObject deliveryMode = deliveryEntry.getDynamicObject("deliverymode");
                DynamicObject srcdeliverystatus = deliveryEntry.getDynamicObject(deliveryStatusKey);
                // One line missing either value stops the whole grouping, so no rule is matched
                // for any line.
                if (deliveryMode == null || srcdeliverystatus == null) {
                    resultRuleMap.put("success", Boolean.FALSE);
                    resultRuleMap.put("msg", "配送明细的配送方式、发货状态不能为空。");
                    return resultRuleMap;
                }

                Map<String, DynamicObject> modeAndStatusMap = new HashMap<>(2);
                modeAndStatusMap.put("deliverymode", deliveryMode);
                modeAndStatusMap.put(deliveryStatusKey, srcdeliverystatus);

                // This key format must match the one rebuilt from rule rows in
                // matchReturnRuleByModeAndStatus and in fillSaleReturnEntryByReturnRule. It must
                // also match the split on "_" in getReturnRuleResult.
                String modeAndStatusKey = deliveryMode.getPkValue() + "_" + srcdeliverystatus.getPkValue();
                if (!deliveryModeAndStatusMap.containsKey(modeAndStatusKey)) {
                    deliveryModeAndStatusMap.put(modeAndStatusKey, modeAndStatusMap);
                }
            }
        }
        resultRuleMap.put("success", Boolean.TRUE);
        resultRuleMap.put("keymap", deliveryModeAndStatusMap);
        return resultRuleMap;
    }


    /**
     * All keys are queried at once and each rule row is stored under its rebuilt key. A message is
     * added for each rule that forbids the requested action and for each key with no rule at all.
     * Success means that no message was produced.
     */
    public static Map<String, Object> matchReturnRuleByModeAndStatus
            (Map<String, Map<String, DynamicObject>> deliveryModeAndStatusMap, String deliveryStatusKey, boolean isMatchRefund) {

        Map<String, Object> returnRuleResult = new HashMap<>();
        // An empty keymap is reported as the same missing mode or status failure that the grouping
        // step produces.
        if (CollectionUtils.isEmpty(deliveryModeAndStatusMap)) {
            returnRuleResult.put("success", Boolean.FALSE);
            returnRuleResult.put("returnrulelist", null);
            returnRuleResult.put("msg", "配送明细的配送方式、发货状态不能为空。");
            return returnRuleResult;
        }

        // 提示信息
        String tipReturnType = "退货";
        if (isMatchRefund) {
            tipReturnType = "退款";
        }
        StringBuilder rltMsg = new StringBuilder();
        Set<String> lstDeliveryRuleStatus = deliveryModeAndStatusMap.keySet();
        Map<String, DynamicObject> returnRuleMap = null;
        DynamicObjectCollection returnRules = getReturnRuleResult(lstDeliveryRuleStatus);
        if (!CollectionUtils.isEmpty(returnRules)) {
            returnRuleMap = new HashMap<>(returnRules.size());
            for (DynamicObject returnRule : returnRules) {
                // The rule row's mode and status ids rebuild the same "modeId_statusId" key, so
                // the row can be paired with the delivery data that asked for it.
                long distributionModeId = returnRule.getLong("ruleentry.distributionmode");
                long deliverstatusId = returnRule.getLong("ruleentry.deliverstates");

                String modeAndStatus = distributionModeId + "_" + deliverstatusId;
                // The lookup expects the rule's pair to be one of the requested keys, because the
                // query filter was built only from those keys.
                Map<String, DynamicObject> deliveryModeStatus = deliveryModeAndStatusMap.get(modeAndStatus);
                DynamicObject distributionMode = deliveryModeStatus.get("deliverymode");
                DynamicObject srcdeliverstatus = deliveryModeStatus.get(deliveryStatusKey);
                // When several rows share a key, the last one read is kept.
                returnRuleMap.put(modeAndStatus, returnRule);
                if (!isMatchRefund) {
                    boolean isReturn = returnRule.getBoolean("ruleentry.isreturn");
                    if (!isReturn) {
                        rltMsg.append(String.format("配送模式为：%s，发货状态为：%s，不允许进行%s操作，请先更新发货状态，再进行%s操作。",
                                distributionMode.getString("name"), srcdeliverstatus.getString("name"), tipReturnType, tipReturnType));
                    }
                } else {
                    boolean isRefund = returnRule.getBoolean("ruleentry.isrefund");
                    if (!isRefund) {
                        rltMsg.append(String.format("配送模式为：%s，发货状态为：%s，不允许进行%s操作，请先更新发货状态，再进行%s操作。",
                                distributionMode.getString("name"), srcdeliverstatus.getString("name"), tipReturnType, tipReturnType));
                    }
                }
            }
        }

        //未匹配到退货规则的配送方式、发货状态需要提示维护退货规则
        for (Map.Entry<String, Map<String, DynamicObject>> deliveryModeAndStatus : deliveryModeAndStatusMap.entrySet()) {
            String modeAndStatus = deliveryModeAndStatus.getKey();
            if (returnRuleMap != null && returnRuleMap.containsKey(modeAndStatus)) {
                continue;
            }
            Map<String, DynamicObject> modeAndStatusMap = deliveryModeAndStatus.getValue();
            DynamicObject deliverMode = modeAndStatusMap.get("deliverymode");
            DynamicObject srcdeliverystatus = modeAndStatusMap.get(deliveryStatusKey);
            rltMsg.append(String.format("配送模式为：%s，发货状态为：%s，未匹配退货规则，请先维护退货规则。",
                    deliverMode.getString("name"), srcdeliverystatus.getString("name")));
        }
        // Messages are concatenated without a separator. On failure, "returnrulemap" is left out
        // of the result, so callers must read it only after success is true.
        if (rltMsg != null && rltMsg.length() > 0) {
            returnRuleResult.put("success", Boolean.FALSE);
            returnRuleResult.put("msg", rltMsg.toString());
        } else {
            returnRuleResult.put("success", Boolean.TRUE);
            returnRuleResult.put("returnrulemap", returnRuleMap);
            returnRuleResult.put("msg", "");
        }
        return returnRuleResult;
    }

    /**
     * Each key is split on "_" into mode and status ids; for example, "5_7" becomes mode 5 and
     * status 7. The resulting clauses are OR-ed together and then combined with the enabled and
     * audited conditions.
     */
    public static DynamicObjectCollection getReturnRuleResult(Set<String> lstDeliveryRuleStatus) {
        QFilter qFilter = null;
        for (String deliveryRuleStatus : lstDeliveryRuleStatus) {
            String[] deliveryModeAndStatus = deliveryRuleStatus.split("_");
            long deliverModeId = CommonUtil.formatObejctToLong(deliveryModeAndStatus[0]);
            long deliveryStatusId = CommonUtil.formatObejctToLong(deliveryModeAndStatus[1]);
            QFilter newFilter = new QFilter("ruleentry.distributionmode", "=", deliverModeId);
            newFilter.and("ruleentry.deliverstates", "=", deliveryStatusId);
            if (qFilter == null) {
                qFilter = newFilter;
            } else {
                // Each clause is OR-ed onto the first filter in place, so that first filter ends
                // up holding every clause.
                qFilter.or(newFilter);
            }
        }
        QFilter mergeFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        mergeFilter.and("status", "=", StatusEnum.AUDIT.getValue());
        mergeFilter.and(qFilter);
        // The selected fields include returninvtype, returndefdeliverstatus, wbsrcdeliverstatus,
        // retdeliverymode and the related flags, which fillSaleReturnEntryByReturnRule reads from
        // these rows.
        return QueryServiceHelper.query("ococic_returnrule",
                "ruleentry.distributionmode,ruleentry.deliverstates,ruleentry.isreturn,ruleentry.isrefund," +
                        "ruleentry.istodeliveryorg,ruleentry.istosaleorg,ruleentry.returndefdeliverstatus," +
                        "ruleentry.isreturnsrcinvtype,ruleentry.isreturnsetinvtype,ruleentry.returninvtype," + "ruleentry.wbsrcdeliverstatus,ruleentry.isretsrcdeliverymode,ruleentry.isretsetdeliverymode,ruleentry.retdeliverymode,ruleentry.isretdelivery",
                mergeFilter.toArray());
    }

    /**
     * 依据匹配到的退货规则填充单据配送明细数据
     * @param dataEntity
     * @param returnRuleMap
     */
    public static void fillSaleReturnEntryByReturnRule(DynamicObject dataEntity,
                                                       Map<String, DynamicObject> returnRuleMap) {
        // A document without goods lines is left unchanged.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int ruleSize = returnRuleMap.size();
        Map<Long, DynamicObject> invtypeMap = new HashMap<>(ruleSize);
        Map<Long, DynamicObject> deliveryStatusMap = new HashMap<>(ruleSize);
        Map<Long, DynamicObject> retDeliveryModeMap = new HashMap<>(ruleSize);
        // Each referenced inventory type, delivery status and delivery mode is loaded once per
        // distinct id before the lines are walked. An id of 0 means "not set" and is skipped.
        for (DynamicObject returnRule : returnRuleMap.values()) {
            //处理库存类型退回
            long invtypeId = returnRule.getLong("ruleentry.returninvtype");
            if (invtypeId > 0 && invtypeMap.get(invtypeId) == null) {
                DynamicObject returnInvType = BusinessDataServiceHelper.loadSingle(invtypeId, "bd_invtype");
                invtypeMap.put(invtypeId, returnInvType);
            }
            //处理状态退回
            long deliveryStatusId = returnRule.getLong("ruleentry.returndefdeliverstatus");
            if (deliveryStatusId > 0 && deliveryStatusMap.get(deliveryStatusId) == null) {
                DynamicObject returnDeliveryStatus = BusinessDataServiceHelper.loadSingle(deliveryStatusId, "ococic_deliverstatus");
                deliveryStatusMap.put(deliveryStatusId, returnDeliveryStatus);
            }
            //处理出库默认状态
            long wbsrcdeliverStatusId = returnRule.getLong("ruleentry.wbsrcdeliverstatus");
            // Both status ids share one cache because both point to ococic_deliverstatus, so a
            // status used in both roles is loaded only once.
            if (wbsrcdeliverStatusId > 0 && deliveryStatusMap.get(wbsrcdeliverStatusId) == null) {
                DynamicObject returnDeliveryStatus = BusinessDataServiceHelper.loadSingle(wbsrcdeliverStatusId, "ococic_deliverstatus");
                deliveryStatusMap.put(wbsrcdeliverStatusId, returnDeliveryStatus);
            }
            //处理配送方式
            long retDeliveryModeId = returnRule.getLong("ruleentry.retdeliverymode");
            if (retDeliveryModeId > 0 && retDeliveryModeMap.get(retDeliveryModeId) == null) {
                DynamicObject retDeliveryMode = BusinessDataServiceHelper.loadSingle(retDeliveryModeId, "ocdbd_distributionmode");
                retDeliveryModeMap.put(retDeliveryModeId, retDeliveryMode);
            }
        }

        // Gift lines, marked by ispresent, keep their stock type, but every other rule effect
        // below still applies to them.
        for (DynamicObject entryItem : entryEntity) {
            boolean isPresent = DynamicObjectUtils.getBoolean(entryItem, "ispresent");
            DynamicObjectCollection deliveryEntity = entryItem.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject deliveryItem : deliveryEntity) {
                DynamicObject deliveryMode = deliveryItem.getDynamicObject("deliverymode");
                DynamicObject srcdeliverystatus = deliveryItem.getDynamicObject("srcdeliverystatus");
                if (deliveryMode == null || srcdeliverystatus == null) {
                    continue;
                }
                // The key is built from the line's current deliverymode and srcdeliverystatus
                // before any field is overwritten. Replacing deliverymode first would make later
                // lookups miss.
                String modeAndStatus = deliveryMode.getPkValue() + "_" + srcdeliverystatus.getPkValue();
                DynamicObject returnRule = returnRuleMap.get(modeAndStatus);
                // Delivery lines without a matched rule, or without a mode or status, keep all
                // their values.
                if (returnRule == null) {
                    continue;
                }
                long wbsrcdeliverStatusId = returnRule.getLong("ruleentry.wbsrcdeliverstatus");
                long returnDeliveryStatusId = returnRule.getLong("ruleentry.returndefdeliverstatus");
                boolean isToSaleOrg = returnRule.getBoolean("ruleentry.istosaleorg");
                // Each status is written only when the rule sets its id, taking the object from
                // the cache filled above.
                if(wbsrcdeliverStatusId > 0){
                    deliveryItem.set("wbsrcdeliverstatus",deliveryStatusMap.get(wbsrcdeliverStatusId));
                }
                if(returnDeliveryStatusId > 0){
                    deliveryItem.set("deliverystatus",deliveryStatusMap.get(returnDeliveryStatusId));
                }

                //非赠品且规则设置了退货库存类型时，处理库存类型
                boolean isreturnsetinvtype = returnRule.getBoolean("ruleentry.isreturnsetinvtype");
                // When the rule asks for a return stock type but leaves returninvtype at 0, the
                // line's stock type is cleared to null.
                if (!isPresent && isreturnsetinvtype) {
                    DynamicObject returninvtype = null;
                    long returninvtypeId = returnRule.getLong("ruleentry.returninvtype");
                    if (returninvtypeId > 0) {
                        returninvtype = invtypeMap.get(returninvtypeId);
                    }
                    deliveryItem.set("deliverystocktype", returninvtype);
                }

                //规则设置了退货配送方式时，处理配送方式
                boolean isretsetdeliverymode = returnRule.getBoolean("ruleentry.isretsetdeliverymode");
                // The mode is replaced, or cleared to null when retdeliverymode is 0. The delivery
                // and self-pickup flags are always set to opposite values.
                if(isretsetdeliverymode){
                    DynamicObject retdeliverymode = null;
                    long retdeliverymodeId = returnRule.getLong("ruleentry.retdeliverymode");
                    if (retdeliverymodeId> 0) {
                        retdeliverymode = retDeliveryModeMap.get(retdeliverymodeId);
                    }
                    deliveryItem.set("deliverymode", retdeliverymode);
                    boolean isretdelivery = returnRule.getBoolean("ruleentry.isretdelivery");
                    deliveryItem.set("deliverisdelivery",isretdelivery);
                    deliveryItem.set("isselfpickup",!isretdelivery);
                }
                // 交货给销售组织
                if (isToSaleOrg) {
                    DynamicObject bizOrg = dataEntity.getDynamicObject("bizorgid");
                    deliveryItem.set("inventoryorgid", bizOrg);
                    deliveryItem.set("deliverykeeper", bizOrg);
                    deliveryItem.set("deliveryowner", bizOrg);
                    DynamicObject saleBranch = dataEntity.getDynamicObject("salebranchid");
                    if (saleBranch != null) {
                        deliveryItem.set("deliverdeliverybranchid",saleBranch);
                        DynamicObject warehouse = getDefaultWarehouse(saleBranch.getPkValue());
                        // When the branch has no usable warehouse, both warehouse fields are
                        // cleared instead of keeping their old values.
                        if (warehouse != null) {
                            deliveryItem.set("deliverstockid",warehouse);
                            deliveryItem.set("erpstockid",warehouse.get("erpwarehouseid"));
                        }else {
                            deliveryItem.set("deliverstockid", null);
                            deliveryItem.set("erpstockid", null);
                        }
                    }
                }
            }
        }
    }

    @SdkDeprecated
    public static DynamicObject getDefaultWarehouse(Object branchId) {
        QFilter filter = new QFilter("ownerchannelid", "=", branchId);
        filter.and("enable","=","1");
        filter.and("status","=","C");
        QFilter filter11= new QFilter("isreturn", "=", "1");
        filter11.or("isdefault", "=", "1");
        filter11.or("isdelivery", "=", "1");
        DynamicObject returnHouse=null;
        DynamicObject deliveryHouse=null;
        DynamicObject defaultHouse=null;
        DynamicObject[] wareHouses = BusinessDataServiceHelper.load("ococic_warehouse", "id,number,name,erpwarehouseid,isreturn,isdelivery,isdefault", filter.toArray());
        // An empty or null load leaves all three candidates null, so null is returned.
        if(wareHouses!=null&&wareHouses.length>0){
            for(DynamicObject wareHouse:wareHouses){
                boolean isreturn = wareHouse.getBoolean("isreturn");
                if(isreturn){
                    returnHouse=wareHouse;
                }
                boolean isdefault = wareHouse.getBoolean("isdefault");
                if(isdefault){
                    defaultHouse=wareHouse;
                }
                boolean isdelivery = wareHouse.getBoolean("isdelivery");
                if(isdelivery){
                    deliveryHouse=wareHouse;
                }
            }
        }
        // 优先级：退货仓 > 默认仓 > 发货仓
        if(returnHouse!=null){
            return returnHouse;
        }
        if(defaultHouse!=null){
            return defaultHouse;
        }
        if(deliveryHouse!=null){
            return deliveryHouse;
        }
        return null;
    }
}
