/*
 * Static checks run against a retail sale order held as a DynamicObject. One scans the settlement
 * entries for the coupon payment mode. One searches four bill types for another bill with the same
 * source bill, excluding rows whose orderstatus is Q or salestatus is S, and returns a JSON object
 * with success and message keys. Two deprecated checks read organization and branch system
 * parameters and reject zero-value orders when a parameter disallows them. The methods share no
 * state.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 零售单检查类
 */
public class SaleOrderCheckHelper {

    /**
     * 检查是否存在券支付方式
     * @param saleOrder
     * @return  boolean
     */
    public static boolean checkIsExistTicketPay(DynamicObject saleOrder){

        DynamicObjectCollection finEntity = saleOrder.getDynamicObjectCollection("finentity");
        // An empty settlement entry collection means no coupon can be present, so the method
        // returns false without looping.
        if(CollectionUtils.isEmpty(finEntity)){
            return false;
        }
        for(DynamicObject finEntry : finEntity){
            DynamicObject settlement = DynamicObjectUtil.getDynamicObject(finEntry, "setllementid");
            // Entries with no settlement reference are skipped. The first entry whose settlement
            // primary key equals the coupon mode key ends the search with true.
            if(settlement!=null&& DynamicObjectUtil.getPkValue(settlement).longValue()==PaymentModeEnum.coupon.getKey()){
                return true;
            }
        }
        return false;
    }

    /**
     * 校验关联单据是否反审核
     * ocpos_saleorder_return
     * ocpos_saleorder
     * ocpos_salechange
     * ocpos_saleorder_final
     * @param sourceBillId
     * @param billId
     */
    public static JSONObject checkRelatedBillUnAudit(long sourceBillId, long billId) {


        JSONObject jsonResult = new JSONObject();
        boolean checkSuccess = false;
        String message ="";
        QFilter qFilter =new QFilter("sourcebillid","=", sourceBillId);
        // A positive billId keeps the bill being checked out of the results, so it cannot block
        // itself. Zero or a negative value applies no exclusion.
        if(billId>0){
            qFilter.and("Id","!=", billId);
        }
        qFilter.and("orderstatus", "!=", "Q");
        qFilter.and("salestatus", "!=", "S");
        String selectFields="billno,basebilltype";
        // The same filter is tried on return bills, sale orders, exchange bills and after-sale
        // bills in that order. The first bill found stops the search, so only that one is
        // reported.
        DynamicObject relatedBill =BusinessDataServiceHelper.loadSingle("ocpos_saleorder_return",selectFields, qFilter.toArray());
        if(relatedBill == null){
            //判断零售单
            relatedBill = BusinessDataServiceHelper.loadSingle("ocpos_saleorder",selectFields, qFilter.toArray());
            if(relatedBill == null){
                //判断换货单
                relatedBill = BusinessDataServiceHelper.loadSingle("ocpos_salechange",selectFields, qFilter.toArray());
                if(relatedBill == null){
                    //判断售后单
                    relatedBill = BusinessDataServiceHelper.loadSingle("ocpos_saleorder_final",selectFields, qFilter.toArray());
                    if(relatedBill == null){
                        // Success is set only when all four lookups come back empty.
                        checkSuccess = true;
                    }
                }
            }
        }
        // The message stays an empty string on success and names the first related bill found
        // otherwise.
        if(!checkSuccess && relatedBill != null){
            DynamicObject basebilltype = relatedBill.getDynamicObject("basebilltype");

            message=String.format("请先处理完关联单据：%s %s",basebilltype.getString("name"), relatedBill.getString("billno"));

        }
        jsonResult.put("success",checkSuccess);
        jsonResult.put("message",message);

        return jsonResult;
    }



    @SdkDeprecated
    public static boolean checkIsAllowZeroSaleNoGift(DynamicObject saleOrder){

        boolean result=true;

        long bizOrgId = DynamicObjectUtils.getPkValue(saleOrder,"bizorgid");
        // A zero business organization key skips the parameter lookup, so the order passes.
        if(bizOrgId!=0){
            long branchId=DynamicObjectUtils.getPkValue(saleOrder,"salebranchid");
            boolean isAllowZeroSaleNoGift = CommonUtil.formatObjectToBoolean(SystemParamUtil.getSystemParamValue(bizOrgId,branchId, "isallowzerosalenogift"));
            if(!isAllowZeroSaleNoGift){
                DynamicObjectCollection docGoodsEntry = saleOrder.getDynamicObjectCollection("goodsentryentity");
                if(!CollectionUtils.isEmpty(docGoodsEntry)){
                    for(DynamicObject doGoodsEntry : docGoodsEntry){
                        DynamicObject goods = DynamicObjectUtils.getDynamicObject(doGoodsEntry,"goodsid");
                        // Goods lines without a goods reference are ignored.
                        if(ObjectUtils.isEmpty(goods)){
                            continue;
                        }
                        boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry,"ispresent");
                        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,"balamount");
                        // Only non-gift lines are rejected. A non-gift line with balamount 0.00
                        // compares equal to zero and returns false at once, while a gift line at
                        // zero or any nonzero amount passes.
                        if(!isPresent && balAmount.compareTo(BigDecimal.ZERO)==0){
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @SdkDeprecated
    public static boolean checkIsAllowZeroSettleOrder(DynamicObject saleOrder){

        boolean result=true;

        long bizOrgId = DynamicObjectUtils.getPkValue(saleOrder,"bizorgid");
        // As in the previous check, an order with no business organization passes without reading
        // any parameter.
        if(bizOrgId!=0){
            long branchId=DynamicObjectUtils.getPkValue(saleOrder,"salebranchid");
            boolean isAllowZeroSettleOrder = SystemParamUtil.getIsAllowZeroSettleOrder( bizOrgId,branchId);
            if(!isAllowZeroSettleOrder){
                BigDecimal receivableAmount = saleOrder.getBigDecimal("receivableamount");
                // Only an exact zero receivable amount fails. For example 0.00 fails, but 5.00 or
                // a negative amount leaves the result true.
                if(receivableAmount.compareTo(BigDecimal.ZERO)==0){
                    result = false;
                }
            }
        }
        return result;
    }
}
