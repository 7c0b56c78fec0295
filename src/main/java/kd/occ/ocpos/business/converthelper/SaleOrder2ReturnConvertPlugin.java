/*
 * After a retail sale order is pushed directly into a return bill, loads one delivery-status
 * record for the whole batch. Each target bill that has goods entries gets the conversion's custom
 * parameter applied through SaleOrderPushHelper.setCustomerParam, then the shared post-push
 * update, then matchReturnRule. matchReturnRule reads a system parameter for the bill's business
 * org and sale branch. When return-rule control is off, it marks every delivery row with the
 * loaded status and gives non-gift rows a default stock type. When it is on, it lets
 * SaleOrderReturnRuleHelper fill the return entries.
 */
package kd.occ.ocpos.business.converthelper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderReturnRuleHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * @description: 零售开单向零售退货直接下推插件
 */
public class SaleOrder2ReturnConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] billDataEntitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        //已退货
        DynamicObject returnDeliveryStatus = BusinessDataServiceHelper.loadSingle(1026080127278495744L,
                "ococic_deliverstatus");
        // The status record is loaded once before this loop, and the same object is assigned to
        // every delivery row of every bill.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
//        获取传递的自定义参数
            Map<String, String> optionMap = this.getOption().getVariables();
            String paramStr = optionMap.get("customparam");
            if (StringUtils.isNotEmpty(paramStr)) {
                JSONObject paramJson = JSONObject.parseObject(paramStr);
                SaleOrderPushHelper.setCustomerParam(dataEntity, entryEntity, paramJson);
            }
            //执行售单下推后的业务
            SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(dataEntity, entryEntity);
            // Runs last for each bill, so the delivery status and stock type it writes are not
            // overwritten by the two helper calls above.
            matchReturnRule(dataEntity, entryEntity, returnDeliveryStatus);
        }
    }

    /**
    * @desc 匹配退货规则
    * */
    private void matchReturnRule(DynamicObject dataEntity,
            DynamicObjectCollection entryEntity,
            DynamicObject returnDeliveryStatus) {
        // The business org and sale branch primary keys select which system-parameter values apply
        // to this bill.
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        boolean isCtrlWithReturnRule = SystemParamUtil.getIsCtrlWithReturnRule(bizOrgId,branchId);
        if(!isCtrlWithReturnRule) {
            // The stock type is read once per bill and applied only to delivery rows of non-gift
            // entries; rows of entries with ispresent true keep the stock type the conversion gave
            // them.
            Object returninvtype = SystemParamUtil.getChangeDefectDefInvType(bizOrgId,branchId);
            for(DynamicObject entryItem : entryEntity) {
                boolean isPresent = DynamicObjectUtils.getBoolean(entryItem,"ispresent");
                DynamicObjectCollection deliveryEntity = entryItem.getDynamicObjectCollection("salesorderdelivery");
                for(DynamicObject deliveryItem : deliveryEntity) {
                    //交货状态改为已退货
                    deliveryItem.set("deliverystatus", returnDeliveryStatus);
                    //非赠品的退货仓库类型设为不良品仓
                    if(!isPresent) {
                        deliveryItem.set("deliverystocktype",returninvtype);
                    }
                }
            }
        }else {
            //查询退货规则
            Map<String,Object> resultRuleMap = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(dataEntity,
                    "srcdeliverystatus");

            // Return entries are filled only when the rule helper returns a non-empty map whose
            // success value formats to true. Otherwise the delivery rows keep what the conversion
            // produced, with no status change.
            if(!CollectionUtils.isEmpty(resultRuleMap) &&
                    CommonUtil.formatObjectToBoolean(resultRuleMap.get("success"))) {
                // The matched rules are taken from the returnrulemap key and passed on to fill the
                // return entries.
                Map<String,DynamicObject> returnRuleMap =
                        (Map<String,DynamicObject>) resultRuleMap.get("returnrulemap");
                //根据退货规则匹配退货分录
                SaleOrderReturnRuleHelper.fillSaleReturnEntryByReturnRule(dataEntity,returnRuleMap);
            }
        }
    }
}
