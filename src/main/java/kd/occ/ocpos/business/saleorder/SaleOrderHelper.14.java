package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper {
    /**
     * Returns the amounts a return or change order must give back for coupons, points and gifts.
     * The map has keys giftdiscountamount, coupondiscount, integraldistamount, receivableamount,
     * both return modes and giftvalue. Returns null when there is nothing to report, so callers
     * must handle null.
     */
    public static Map<String, Object> getReturnRuleDiscountAmount(DynamicObject saleOrder, boolean isChange) {


        boolean checkStatus = true,  checkPoint = true,  isPointEqualsValueDed = false, isPointCustCstp = false,
                isTicketEqualsValueDed = false,  isTicketCustCstp = false;
        BigDecimal ticketDiscountAmt = BigDecimal.ZERO, integralDiscountAmt = BigDecimal.ZERO;
        StringBuilder msgTicket = new StringBuilder(), msgPoint = new StringBuilder();
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        String changeItemType = DynamicObjectUtils.getString(saleOrder, "changeitemtype");

        if (isNotConfirm) {
            return null;
        }
        // In change mode only change item type "2" is handled.
        if (isChange && !StringUtils.equals("2", changeItemType)) {
            return null;
        }

        // 退分积分规则的启用状态
        long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
        String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
        String ticketReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");

        // 等值兑现  || 客补券    需要获取上次使用的优惠券 的优惠金额ticketDiscountAmt
        if (ticketReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue()) || ticketReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
            // 上次使用的优惠券
            ticketDiscountAmt = getDiscountAmount(saleOrder, "coupondiscount", isChange);
            if (ticketReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())) {
                isTicketCustCstp = true;
            } else if (ticketReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
                isTicketEqualsValueDed = true;
            }
        }

        // 等值兑现  || 客补券    需要获取上次使用的积分 的优惠金额integralDiscountAmt
        if (pointReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue()) || pointReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
            integralDiscountAmt = getDiscountAmount(saleOrder, "integraldistamount", isChange);
            if (pointReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())) {
                isPointCustCstp = true;
            } else if (pointReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
                isPointEqualsValueDed = true;
            }
        }

        String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
        long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
        long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");

        if (initialBillId == 0) {
            return null;
        }

        if (sourceBillId == 0) {
            return null;
        }

        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return null;
        }

        // 获取订单原单单据id
        List<Long> lstSourceBillId = new ArrayList<>(0);

        // Gift lines are excluded and source bill ids are kept once each.
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            // 赠品不需要查询
            boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");

            if (isPresent) {
                continue;
            }

            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");

            if (!lstSourceBillId.contains(entrySrcBillId)) {
                lstSourceBillId.add(entrySrcBillId);
            }
        }

        if (CollectionUtils.isEmpty(lstSourceBillId)) {
            return null;
        }
        // 查询销售订单单据，做比较
        DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
        // Source orders that fail to load are not reported. Their lines are skipped in the loops
        // below.
        DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstSourceBillId.toArray(), billDt);
        if (srcSaleOrderBills == null || srcSaleOrderBills.length == 0) {
            return null;
        }

        List<DynamicObject> lstSrcSaleOrderBills = Arrays.asList(srcSaleOrderBills);

        // The coupon check runs only when the return mode produced no coupon amount. Otherwise
        // checkStatus stays true.
        if (ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            // 1.0  需要判断优惠券是否提前使用
            checkStatus = checkTicketStatus(saleOrder, msgTicket);
        }

        if (integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            // 2.0 校验用户使用积分的余额是否足够
            checkPoint = checkPointBalance(saleOrder, msgPoint);
        }
        Map<String, BigDecimal> mapGiftValue = new HashMap<>(0);
        // 3.0 获取赠品不退的金额

        BigDecimal giftDiscountAmount = getGiftDiscountAmount(saleOrder, lstSrcSaleOrderBills, mapGiftValue, isChange);

        // Both checks passed and no amount was found, so the per-line pass below could add
        // nothing.
        if (checkPoint && checkStatus && giftDiscountAmount.compareTo(BigDecimal.ZERO) == 0 && ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0
                && integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        // 6.0 处理退券退积分的金额
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            DynamicObject srcSaleOrder = lstSrcSaleOrderBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrder == null) {
                continue;
            }

            boolean isContinue = false;

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "goodsentryentity");
            DynamicObjectCollection docSrcTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "ticketsendentity");

            DynamicObjectCollection docSrcIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "sendintegralentity");

            String seq = DynamicObjectUtils.getString(doGoodsEntry, "seq");

            // Coupon amounts are summed per line only when the coupon return mode is neither
            // compensation nor value deduction and the coupon check failed.
            if (!isTicketCustCstp && !isTicketEqualsValueDed && !checkStatus) {
                if (isChange) {
                    // 是否可变价
                    String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                    if (!StringUtils.equals(saleOption, "0")) {
                        isContinue = true;
                    }
                } else {
                    if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                        // Skips the line while a coupon-send row covering its seq (comma-separated
                        // goodsseq) is not yet executed.
                        if (docSrcTicketEntry.stream().anyMatch(x -> Arrays.stream(DynamicObjectUtils.getString(x, "goodsseq").split(",")).collect(Collectors.toList()).contains(seq) && !DynamicObjectUtils.getBoolean(x, "tisexecute"))) {
                            isContinue = true;
                        }
                    }
                }
                long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");

                DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

                if (doSrcGoodsEntry != null) {
                    // Skips the line when its source coupon discount already equals the returned
                    // amount, compared by absolute value.
                    if (DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "coupondiscount").compareTo(DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "adretcoupondiscamount").abs()) == 0) {
                        isContinue = true;
                    }
                }

                if (!isContinue) {
                    BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
                    ticketDiscountAmt = ticketDiscountAmt.add(couponDiscount);
                }
            }
            // Reset so the coupon decision does not carry over into the point decision.
            isContinue = false;
            // Same as the coupon block, for points.
            if (!isPointCustCstp && !isPointEqualsValueDed && !checkPoint) {
                if (isChange) {
                    // 是否可变价
                    String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                    if (!StringUtils.equals(saleOption, "0")) {
                        isContinue = true;
                    } else if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                        // For points, the cancel-order check runs only in change mode when
                        // saleoption is "0". For coupons it runs only outside change mode.
                        if (docSrcIntegralEntry.stream().anyMatch(x -> Arrays.stream(DynamicObjectUtils.getString(x, "insgoodsseq").split(",")).collect(Collectors.toList()).contains(seq) && !DynamicObjectUtils.getBoolean(x, "insisexecute"))) {
                            isContinue = true;
                        }
                    }
                }

                long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");

                DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

                if (doSrcGoodsEntry != null) {
                    // Same rule for points: skip once the source point discount is fully returned.
                    if (DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "integraldistamount").compareTo(DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "adretintegraldistamount").abs()) == 0) {
                        isContinue = true;
                    }
                }

                if (!isContinue) {
                    BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
                    integralDiscountAmt = integralDiscountAmt.add(integralDistAmount);
                }
            }
        }


        // Per-line accumulation can still leave everything at zero.
        if (ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0 && integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0
                && giftDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        BigDecimal receivableAmount =  DynamicObjectUtils.getBigDecimal(saleOrder, "sumbalamount");
        Map<String, Object> mapResult = new HashMap<>(0);

        mapResult.put("giftdiscountamount", giftDiscountAmount);
        mapResult.put("coupondiscount", ticketDiscountAmt);
        mapResult.put("integraldistamount", integralDiscountAmt);
        mapResult.put("receivableamount", receivableAmount);
        mapResult.put("pointreturnmode", pointReturnMode);
        mapResult.put("cashcouponreturnmode", ticketReturnMode);
        mapResult.put("giftvalue", mapGiftValue);
        return mapResult;
    }

    /**
     * Sums key over the lines whose seq matches each entry of goodsSeqArray. Unmatched seqs are
     * ignored, a repeated seq is counted twice, and an empty collection gives zero.
     */
    public static BigDecimal getSumAmount(String[] goodsSeqArray, DynamicObjectCollection goodsEntry, String key) {
        if (CollectionUtils.isEmpty(goodsEntry))
            return BigDecimal.ZERO;

        BigDecimal sumAmount = BigDecimal.ZERO;

        for (String goodsSeq : goodsSeqArray) {
            DynamicObject doGoodsEntry = goodsEntry.stream().filter(x -> goodsSeq.equals(DynamicObjectUtils.getString(x, "seq"))).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                sumAmount = sumAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, key));
            }
        }

        return sumAmount;
    }

    /**
     * Returns the total gift discount to charge back. It also fills mapGiftValue, keyed by goods
     * seq, with each line's share. Only lines found in lstSrcSaleOrderBills by source bill and
     * source entry id are used.
     */
    public static BigDecimal getGiftDiscountAmount(DynamicObject saleOrder, List<DynamicObject> lstSrcSaleOrderBills, Map<String, BigDecimal> mapGiftValue,
                                                   boolean isChange) {
        DynamicObjectCollection goodsEntryData = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntryData))
            return BigDecimal.ZERO;

        DynamicObjectCollection giftEntryData = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsendentity");

        BigDecimal giftDiscountAmount = BigDecimal.ZERO;
        for (DynamicObject goodsEntry : goodsEntryData) {

            // In change mode, variable-price lines and gift lines carry no gift charge.
            if (isChange) {
                // 是否可变价
                String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");

                boolean isPresent = DynamicObjectUtils.getBoolean(goodsEntry, "ispresent");

                if (!StringUtils.equals(saleOption, "0") || isPresent) {
                    continue;
                }
            }

            long entrySrcBillId = DynamicObjectUtils.getLong(goodsEntry, "entrysrcbillid");

            DynamicObject srcSaleOrder = lstSrcSaleOrderBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);

            if (srcSaleOrder == null) {
                continue;
            }

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry)) {
                continue;
            }

            long srcBillEntryId = DynamicObjectUtils.getLong(goodsEntry, "srcbillentryid");

            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

            if (srcGoodsEntry == null) {
                continue;
            }

            BigDecimal srcGiftQty = BigDecimal.ZERO;
            BigDecimal giftQty = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(giftEntryData)) {
                String seq = DynamicObjectUtils.getString(goodsEntry, "seq");

                for (DynamicObject giftData : giftEntryData) {
                    String goodsSeq = DynamicObjectUtils.getString(giftData, "sendgoodsseq");

                    // sendgoodsseq is a comma-separated seq list. The split gives exact token
                    // matches, so seq "1" does not match "11".
                    if (StringUtils.isEmpty(goodsSeq) || !Arrays.asList(goodsSeq.split(",")).contains(seq)) {
                        continue;
                    }

                    srcGiftQty = srcGiftQty.add(DynamicObjectUtils.getBigDecimal(giftData, "sendqty"));

                    int goodsSendSeq = DynamicObjectUtils.getInt(giftData, "seq");

                    // A gift row is linked to a manual-gift goods line whose promoteseq equals the
                    // gift row's seq.
                    DynamicObject goodsSendEntry = goodsEntryData.stream().filter(x -> DynamicObjectUtils.getInt(x, "promoteseq") == goodsSendSeq
                            && DynamicObjectUtils.getString(x, "gifttype").equals(GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                    if (goodsSendEntry == null) {
                        continue;
                    }
                    giftQty = giftQty.add(DynamicObjectUtils.getBigDecimal(goodsSendEntry, "saleqty"));
                }
            }

            DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(srcGoodsEntry, "salesorderpromote");
            BigDecimal promoteQty = BigDecimal.ZERO;
            BigDecimal goodsQty = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(docPromoteEntry)) {
                for (DynamicObject doPromoteEntry : docPromoteEntry) {
                    if (DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotegoodsid") == null) {
                        continue;
                    }
                    int promoteGoodsSeq = DynamicObjectUtils.getInt(doPromoteEntry, "promotegoodsseq");
                    // A zero or negative promotegoodsseq adds to promoteQty only, so the two
                    // totals differ and the line is charged.
                    if (promoteGoodsSeq > 0) {
                        DynamicObject goodsData = goodsEntryData.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == promoteGoodsSeq
                                && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);

                        if (goodsData != null) {
                            goodsQty = goodsQty.add(DynamicObjectUtils.getBigDecimal(goodsData, "saleqty"));
                        }
                    }
                    promoteQty = promoteQty.add(DynamicObjectUtils.getBigDecimal(doPromoteEntry, "promotsaleqty"));
                }
            }

            // Negated so it can be compared and subtracted against adretgiftdiscamount below.
            // Lines without a gift discount are skipped.
            BigDecimal srcGiftDiscAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "giftdiscountamount").negate();
            if (srcGiftDiscAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal srcAdRetGiftDiscAmt = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretgiftdiscamount");

            BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(goodsEntry, "mustretqty");
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(goodsEntry, "saleqty");

            // Skips lines whose gift discount is already fully returned. It also skips mustRetQty
            // of zero, which keeps the division below from failing.
            if (srcGiftDiscAmount.compareTo(srcAdRetGiftDiscAmt) != 0 && mustRetQty.compareTo(BigDecimal.ZERO) != 0) {
                boolean isPromoteQty = false;
                if (promoteQty.abs().compareTo(goodsQty.abs()) == 0) {
                    isPromoteQty = true;
                }
                boolean isGiftQty = false;
                if (srcGiftQty.abs().compareTo(giftQty.abs()) == 0) {
                    isGiftQty = true;
                }
                // A line with no gift rows and no promotion rows also lands here, because 0 equals
                // 0, so it adds nothing.
                if (isGiftQty && isPromoteQty) {
                    continue;
                }

                String goodsSeq = DynamicObjectUtils.getString(goodsEntry, "seq");

                BigDecimal giftAmount = srcGiftDiscAmount.subtract(srcAdRetGiftDiscAmt);

                // giftAmount is the part not yet returned and must be negative to count, e.g.
                // discount 20 negated to -20, minus already-returned -5, gives -15.
                if (giftAmount.compareTo(BigDecimal.ZERO) >= 0)
                    continue;

                BigDecimal lineDiscountAmount;

                if (mustRetQty.compareTo(saleQty) == 0) {
                    lineDiscountAmount = giftAmount;
                } else {
                    // 按退货数量分摊赠品优惠金额
                    lineDiscountAmount = ((giftAmount.divide(mustRetQty, 2, RoundingMode.HALF_UP)).multiply(saleQty));
                }

                mapGiftValue.put(goodsSeq, lineDiscountAmount);

                giftDiscountAmount = giftDiscountAmount.add(lineDiscountAmount);
            }
        }
        return giftDiscountAmount;
    }
}
