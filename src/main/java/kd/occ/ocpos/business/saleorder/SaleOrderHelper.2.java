package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helpers that write discount amounts and return types from a return or change order back
 * to its source orders and to the original order.
 */
@SdkDeprecated
public class SaleOrderHelper {
    /**
     * Moves coupon, point and gift discounts from each goods entry onto the matching source bill
     * entry and records how they were returned. The source bills are then saved in one update.
     */
    private static void discountAmountHandle(DynamicObject saleOrder, DynamicObject initSaleOrder, List<DynamicObject> updateBills, Map<String, String> discountHandleMap) {
        // Every amount change goes to bills in updateBills, so there is nothing to do without them
        // or without an original order.
        if (initSaleOrder == null || CollectionUtils.isEmpty(updateBills)) {
            return;
        }
        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
        // 只有退货单和换货单才回写
        if (billTypeId != BillTypeEnum.RETURN.getId() && billTypeId != BillTypeEnum.CHANGE.getId()) {
            return;
        }
        // A change order is handled only when changeitemtype is "2". Return orders are always
        // handled.
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货单只处理 changeitemtype 为 2 的情况
            String changeItemType = DynamicObjectUtils.getString(saleOrder,"changeitemtype");
            if (!changeItemType.equals("2")) {
                return;
            }
        }
        // 商品分录
        DynamicObjectCollection goodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        // 订单原始商品分录
        DynamicObjectCollection initGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntry) || CollectionUtils.isEmpty(initGoodsEntry)) {
            return;
        }

        for (DynamicObject doGoodsEntry : goodsEntry) {
            // On change orders only entries with saleoption "0" are processed.
            if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                // 换货单只处理 saleoption 为 0 的商品
                String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                if (!StringUtils.equals("0", saleOption)) {
                    continue;
                }
            }

            // 优惠券折扣
            BigDecimal discountValueEde = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            BigDecimal discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            // 源单
            DynamicObject srcSaleOrderBill = updateBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrderBill == null) {
                continue;
            }

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrderBill, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry)) {
                continue;
            }
            long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");
            // The source entry is found by the primary key stored in srcbillentryid, and the first
            // match wins.
            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);
            if (srcGoodsEntry == null) {
                continue;
            }
            BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
            BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretcoupondiscamount");
            BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "sumsharediscount");
            // "1" books the coupon amount into discountvalueded and "2" into discountcustcpst. Any
            // other non-empty value changes no amount but still writes back the return types
            // below. An empty value skips both.
            String ticketDiscountType = discountHandleMap.get("ticketdiscounttype");
            if (StringUtils.equals("1", ticketDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueEde.add(couponDiscount));
                srcGoodsEntry.set("adretcoupondiscamount", adRetCouponDiscAmount.add(couponDiscount));
                // sumsharediscount always drops by the absolute coupon amount, while the other two
                // fields add the signed value. For example, a coupondiscount of -5 adds -5 to
                // discountvalueded and adretcoupondiscamount, and lowers sumsharediscount by 5.
                sumShareDiscount = sumShareDiscount.subtract(couponDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }
            else if (StringUtils.equals("2", ticketDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(couponDiscount));
                srcGoodsEntry.set("adretcoupondiscamount", adRetCouponDiscAmount.add(couponDiscount));
                sumShareDiscount = sumShareDiscount.subtract(couponDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }

            // 回写退回类型
            if (!StringUtils.isEmpty(ticketDiscountType)) {
                // The amount is pushed to the original order by sequence only when the source
                // entry is not one of the original order's own goods entries, matched by primary
                // key.
                if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                    Map<Integer, Object> seqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, couponDiscount);
                    SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretcoupondiscamount", false, doGoodsEntry,false);
                }

                // 变更回写退回类型
                Map<Integer, Object> seqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "ticketsendentity", "goodsseq", ticketDiscountType, "ticketrettype", false, "1");
                Map<Integer, Object> seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "goodsseq", ticketDiscountType, "promoterettype", true, "1");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "ticketsendentity", "ticketrettype", true, doGoodsEntry,false);
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
            }

            // 积分抵扣
            discountValueEde = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            BigDecimal integralDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
            BigDecimal adRetIntegralDistAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretintegraldistamount");
            sumShareDiscount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "sumsharediscount");
            String integralDiscountType = discountHandleMap.get("integraldiscounttype");
            if (StringUtils.equals("1", integralDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueEde.add(integralDiscount));
                srcGoodsEntry.set("adretintegraldistamount", adRetIntegralDistAmount.add(integralDiscount));
                sumShareDiscount = sumShareDiscount.subtract(integralDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }
            else if (StringUtils.equals("2", integralDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(integralDiscount));
                srcGoodsEntry.set("adretintegraldistamount", adRetIntegralDistAmount.add(integralDiscount));
                sumShareDiscount = sumShareDiscount.subtract(integralDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }

            // 回写退回类型
            if (!StringUtils.isEmpty(integralDiscountType)) {
                if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                    Map<Integer, Object> seqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, integralDiscount);
                    SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretintegraldistamount", false, doGoodsEntry,false);
                }

                // 变更回写退回类型
                Map<Integer, Object> seqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "sendintegralentity", "insgoodsseq", integralDiscountType, "pointrettype", false, "2");
                Map<Integer, Object> seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "insgoodsseq", integralDiscountType, "promoterettype", true, "2");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "sendintegralentity", "pointrettype", true, doGoodsEntry,false);
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
            }
        }

        // Gift handling runs after the loop and before the save, so its changes to source entries
        // go out in the same update.
        String giftDiscountType = discountHandleMap.get("giftdiscounttype");
        String giftValue = discountHandleMap.get("giftvalue");
        setGiftDiscountAmount(saleOrder, goodsEntry, giftDiscountType, giftValue, updateBills, initSaleOrder);
        if (updateBills.size() > 0) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理赠送规则回写的退回类型
     * @param saleOrder 退货单或换货单
     * @param initSaleOrder 原订单
     */
    private static void writeBackGiftRetType(DynamicObject saleOrder, DynamicObject initSaleOrder) {
        if (initSaleOrder == null) {
            return;
        }
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
        // 只有退货单和换货单才回写
        if (billTypeId != BillTypeEnum.RETURN.getId() && billTypeId != BillTypeEnum.CHANGE.getId()) {
            return;
        }

        // This follows the same bill-type and changeitemtype rules as discountAmountHandle.
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货单只处理 changeitemtype 为 2 的情况
            String changeItemType = DynamicObjectUtils.getString(saleOrder,"changeitemtype");
            if (!StringUtils.equals(changeItemType, "2")) {
                return;
            }
        }

        // 商品分录
        DynamicObjectCollection goodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntry)) {
            return;
        }
        // 源单id
        long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");
        // A sourcebillid of 0 means there is no source order, so nothing is written back.
        if (sourceBillId == 0) {
            return;
        }

        Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
        for(DynamicObject goodsItem : goodsEntry) {
            // Gift lines are skipped here. Only paid lines drive the gift return type.
            boolean isPresent = DynamicObjectUtils.getBoolean(goodsItem, "ispresent");
            if(isPresent) {
                continue;
            }

            if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                // 换货单只处理 saleoption 为 0 的商品
                String saleOption = DynamicObjectUtils.getString(goodsItem, "saleoption");
                if (!StringUtils.equals(saleOption, "0")) {
                    continue;
                }
            }

            // Return types for goodsendentity are merged across all lines and written once after
            // the loop. A later line overwrites an earlier one with the same sequence key.
            Map<Integer, Object> tmpSeqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, goodsItem, "goodsendentity", "sendgoodsseq", "0", "giftrettype", false, "0");
            seqSyncRetTypeValue.putAll(tmpSeqSyncRetTypeValue);
            Map<Integer, Object> tmpSeqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, goodsItem, "salesorderpromote", "exegoodsseq", "0", "promoterettype", true, "0");
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, tmpSeqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, goodsItem,true);
        }
        // Without any merged return types the final writeback is skipped. The per-line promote
        // writebacks above have already run.
        if (seqSyncRetTypeValue.size() == 0) {
            return;
        }
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "goodsendentity", "giftrettype", true, null, false);
    }

    /**
     * 设置赠送抵扣金额（赠送抵扣和赠送规则抵扣）
     * @param saleOrder 原业务单据
     * @param goodsEntryData 商品分录
     * @param giftDiscountType 折扣类型
     * @param giftValueData 赠送金额
     * @param lstSrcSaleOrderBill 源单
     * @return 是否有回写
     */
    private static boolean setGiftDiscountAmount(DynamicObject saleOrder, DynamicObjectCollection goodsEntryData, String giftDiscountType, String giftValueData, List<DynamicObject> lstSrcSaleOrderBill, DynamicObject initSaleOrder) {
        if (StringUtils.isEmpty(giftValueData)) {
            return false;
        }
        // giftvalue is a JSON object keyed by goods-entry seq, each key holding the gift amount
        // for that entry. For example, {"1": 10.5} adds 10.5 to the entry whose seq is "1".
        Map<String, BigDecimal> mapGiftValue = (Map<String, BigDecimal>) JSONObject.parse(giftValueData);
        if (mapGiftValue == null) {
            return false;
        }
        Map<Integer, Object> seqSyncValue = new HashMap<>(0);
        Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
        Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<>(0);
        for (Map.Entry<String, BigDecimal> entry : mapGiftValue.entrySet()) {
            String seq = entry.getKey();
            // The key is compared with the entry's seq as a string. Keys with no matching entry
            // are ignored.
            DynamicObject doGoodsEntry = goodsEntryData.stream().filter(x -> seq.equals(DynamicObjectUtils.getString(x,"seq"))).findFirst().orElse(null);
            if (doGoodsEntry == null) {
                continue;
            }
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            // 源单
            DynamicObject srcSaleOrderBill = lstSrcSaleOrderBill.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrderBill == null) {
                continue;
            }
            // Lines with no original goods entries or no source goods entries are skipped before
            // any amount is changed.
            DynamicObjectCollection initGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrderBill, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry) || CollectionUtils.isEmpty(initGoodsEntry)) {
                continue;
            }
            long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");
            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);
            if (srcGoodsEntry == null) {
                continue;
            }
            BigDecimal giftValue = entry.getValue();
            BigDecimal discountValueDed = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            BigDecimal discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            BigDecimal adRetGiftDiscountAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretgiftdiscamount");
            // adretgiftdiscamount grows on every matched entry, whatever giftDiscountType is. Only
            // the entry's own discount field depends on "1" or "2", and sumsharediscount is not
            // touched for gifts.
            srcGoodsEntry.set("adretgiftdiscamount", adRetGiftDiscountAmount.add(giftValue));
            if (StringUtils.equals("1", giftDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueDed.add(giftValue));
            }
            else if (StringUtils.equals("2", giftDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(giftValue));
            }
            if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                Map<Integer, Object> tmpSeqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, giftValue);
                seqSyncValue.putAll(tmpSeqSyncValue);
            }

            Map<Integer, Object> tmpSeqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "goodsendentity", "sendgoodsseq", giftDiscountType, "giftrettype", false, "0");
            seqSyncRetTypeValue.putAll(tmpSeqSyncRetTypeValue);
            // This map is replaced on every entry rather than merged, and it is written back to
            // the original order right away.
            seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "sendgoodsseq", giftDiscountType, "promoterettype", true, "0");
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
        }

        if (seqSyncValue.size() == 0 && seqSyncRetTypeValue.size() == 0 && seqPromoteSyncRetTypeValue.size() == 0) {
            return false;
        }
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretgiftdiscamount", false, null, false);
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "goodsendentity", "giftrettype", true, null, false);
        return true;
    }
}
