package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static helpers that spread point and gift values over sale order goods lines, in proportion to
 * each line's balamount.
 */
@SdkDeprecated
public class SaleOrderHelper {

    /**
     * Shares the value of the executed point send rows and the point gift sub-promotions over
     * their goods lines. Change and return orders are left unchanged.
     */
    public static void sharePointSendAmount(DynamicObject saleOrder) {
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");

        if (billTypeId == (BillTypeEnum.CHANGE.getId()) || (billTypeId == BillTypeEnum.RETURN.getId())) {
            return;
        }
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (ObjectUtils.isEmpty(docGoodsEntry)) {
            return;
        }

        for (DynamicObject goodsEntry : docGoodsEntry) {
            // Lines whose saleoption is "0" are never reset here.
            String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
            if (StringUtils.equals(saleOption, "0") || goodsEntry.getBigDecimal("integraldistamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Lines with a nonzero integraldistamount are recalculated with zero passed for that
            // field. This has to run before the sharing below, because the sharing adds onto the
            // line's current integraldistamount and sumsharediscount.
            Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(goodsEntry, "integraldistamount", BigDecimal.ZERO, false);
            SaleAmountHelper.setData(result, goodsEntry);
        }
        DynamicObjectCollection docPointSendEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "sendintegralentity");
        if (!CollectionUtils.isEmpty(docPointSendEntry)) {
            for (DynamicObject doPointSendEntry : docPointSendEntry) {
                boolean bIsExecute = DynamicObjectUtil.getBoolean(doPointSendEntry, "insisexecute");
                if (!bIsExecute) {
                    continue;
                }
                if (StringUtils.equals(DynamicObjectUtils.getString(doPointSendEntry, "pointsaleoption"), "0") && billTypeId == BillTypeEnum.CHANGE.getId()) {
                    continue;
                }

                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(doPointSendEntry, "insmempointtype");
                if (doPointType == null) {
                    continue;
                }

                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(doPointSendEntry, "integralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(doPointSendEntry, "insgoodsseq");

                updateIntegralDiscountAmount(docGoodsEntry, payCurrencyId, targetCurrencyId,
                        integralValue, goodsSeq);
            }
        }

        // 积分赠送更新
        List<DynamicObject> lstSubPromoteEntry = new ArrayList<>(0);
        for (DynamicObject entry : docGoodsEntry) {
            DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry, "salesorderpromote");
            if (CollectionUtils.isEmpty(docSubPromoteEntry)) {
                continue;
            }

            for (DynamicObject subPromoteEntry : docSubPromoteEntry) {

                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "pointtype");
                boolean bIsExecute = DynamicObjectUtil.getBoolean(subPromoteEntry, "isgift");

                if (!bIsExecute || doPointType == null) {
                    continue;
                }

                long promoteId = DynamicObjectUtils.getLong(subPromoteEntry, "promotionactid");
                String exeGoodsSeq =  DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
                long pointTypeId = DynamicObjectUtils.getPkValue(subPromoteEntry, "pointtype");
                // each promotion / goods seq / point type combination is shared only once
                if (lstSubPromoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId && StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), exeGoodsSeq) && (DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId))) {
                    lstSubPromoteEntry.add(subPromoteEntry);
                } else {
                    continue;
                }

                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteintegralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateIntegralDiscountAmount(docGoodsEntry, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);

            }
        }


    }

    public static void updateIntegralDiscountAmount(DynamicObjectCollection docGoodsEntry,
                                                    long payCurrencyId, long targetCurrencyId, BigDecimal integralValue, String goodsSeq) {
        BigDecimal sumShareAmount = BigDecimal.ZERO;
        BigDecimal exchangeRate = CommonUtils.getCurrencyRate(payCurrencyId, targetCurrencyId);
        // A non-positive rate falls back to 1, so the point value is used unconverted.
        if (exchangeRate.compareTo(BigDecimal.ZERO) <= 0) {
            exchangeRate = BigDecimal.ONE;
        }

        // Example: integralValue 500 at rate 0.02 gives costAmount 10.00.
        BigDecimal costAmount = integralValue.multiply(exchangeRate);
        // Each part is matched as a string against the line's seq field, without trimming, so "1,
        // 2" would not match line "2". Seqs with no matching line are skipped.
        List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
        BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);
        for (int i = 0; i < lstGoodsSeq.size(); i++) {
            int finalIndex = i;
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex))).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");

                BigDecimal newIntegralDistAmount;
                // Rounding is kept off the total this way. Example: 10.00 over three lines with
                // balamount 1 each gives 3.33 and 3.33, and the last line gets 10.00 - 6.66 =
                // 3.34. The remainder is not rounded, so it keeps the scale of costAmount.
                if (i == lstGoodsSeq.size() - 1) {
                    // the last line takes the remainder
                    newIntegralDistAmount = costAmount.subtract(sumShareAmount);
                } else {
                    // share in proportion to the line's balance amount
                    newIntegralDistAmount = (balAmount.multiply(costAmount)).divide(goodsAmount, 2, RoundingMode.HALF_UP);
                    sumShareAmount = sumShareAmount.add(newIntegralDistAmount);
                }
                BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
                // Both fields are incremented rather than overwritten, so shares from several
                // point rows on the same line add up.
                doGoodsEntry.set("integraldistamount", integralDistAmount.add(newIntegralDistAmount));

                BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
                doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newIntegralDistAmount));
            }

        }
    }

    /**
     * Recalculates gift discount shares from the send-goods rows and from the promotion gift
     * lines. Change and return orders are left unchanged.
     */
    public static void reCalcGiftShareAmount(DynamicObject dataEntity) {

        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.CHANGE.getId() || (billTypeId == BillTypeEnum.RETURN.getId())) {
            return;
        }
        DynamicObjectCollection docGoodSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");

        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // seq counts 1-based positions in entryEntity, not the line's own seq field. Lines skipped
        // by the continue below still advance it.
        int seq = 0;
        List<Integer> giftGoodsSeqList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            seq++;
            String saleOption = DynamicObjectUtil.getString(entry, "saleoption");
            if (StringUtils.equals(saleOption, "0")) {
                continue;
            }
            // Gift lines are collected before the zero check below, so a gift line with no gift
            // discount yet is still listed.
            if (DynamicObjectUtil.getBoolean(entry, "ispresent")
                    && StringUtils.equals(DynamicObjectUtil.getString(entry, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())
                    && !DynamicObjectUtil.getBoolean(entry, "isbook")) {
                giftGoodsSeqList.add(seq);
            }
            if (entry.getBigDecimal("giftdiscountamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(entry, "giftdiscountamount", BigDecimal.ZERO, false);
            SaleAmountHelper.setData(result, entry);
        }

        if (!CollectionUtils.isEmpty(docGoodSendEntry)) {
            for (DynamicObject doGoodSendEntry : docGoodSendEntry) {
                if (StringUtils.equals(DynamicObjectUtils.getString(doGoodSendEntry, "giftsaleoption"), "0")
                        && billTypeId == BillTypeEnum.CHANGE.getId()) {
                    continue;
                }
                shareSendGoodsAmount(entryEntity, doGoodSendEntry);
            }
        }

        if (giftGoodsSeqList.size() == 0) {
            return;
        }

        // For each gift position, only the first sub-promotion row (on the first goods line) whose
        // promotegoodsseq matches is shared. Both breaks stop the search there, so a gift is
        // shared at most once.
        for (Integer giftGoodsSeq : giftGoodsSeqList) {
            for (DynamicObject entry : entryEntity) {
                boolean isEntryBreak = false;
                DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry, "salesorderpromote");

                if (CollectionUtils.isEmpty(docSubPromoteEntry)) {
                    continue;
                }
                for (DynamicObject subPromoteEntry : docSubPromoteEntry) {

                    int promotegoodsseq = DynamicObjectUtil.getInt(subPromoteEntry, "promotegoodsseq");
                    // giftGoodsSeq is an Integer compared with an int, so it is unboxed and the
                    // values are compared.
                    if (giftGoodsSeq != promotegoodsseq) {
                        continue;
                    }
                    isEntryBreak = true;

                    String exeGoodsSeq = DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
                    if (StringUtils.isNotEmpty(exeGoodsSeq)) {
                        sharePromoteGiftAmount(entryEntity, subPromoteEntry);
                    }
                    break;
                }
                if (isEntryBreak) {
                    break;
                }
            }
        }
    }


    public static void shareSendGoodsAmount(DynamicObjectCollection docGoodsEntry,
                                            DynamicObject doSendGoodsEntry) {
        if (CollectionUtils.isEmpty(docGoodsEntry) || doSendGoodsEntry == null) {
            return;
        }
        BigDecimal sendQty = DynamicObjectUtil.getBigDecimal(doSendGoodsEntry, "sendqty");
        BigDecimal giftPrice = DynamicObjectUtil.getBigDecimal(doSendGoodsEntry, "giftprice");
        // Only a positive quantity and a positive price produce a share.
        if (sendQty.compareTo(BigDecimal.ZERO) <= 0 || giftPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        int promoteSeq = DynamicObjectUtil.getInt(doSendGoodsEntry, "seq");

        // A share is made only if some non-booked goods line has a promoteseq equal to this send
        // row's seq.
        DynamicObject promoteSeqEntry = docGoodsEntry.stream().filter(x ->
                DynamicObjectUtil.getInt(x, "promoteseq") == promoteSeq
                        && (!DynamicObjectUtil.getBoolean(x, "isbook"))
        ).findFirst().orElse(null);
        if (promoteSeqEntry == null) {
            return;
        }

        // Example: giftprice 15.00 with sendqty 2 gives a giftAmount of 30.00.
        BigDecimal giftAmount = giftPrice.multiply(sendQty);
        String goodsSeq = DynamicObjectUtil.getString(doSendGoodsEntry, "sendgoodsseq");
        updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
    }

    public static void sharePromoteGiftAmount(DynamicObjectCollection docGoodsEntry,
                                              DynamicObject subPromoteEntry) {

        BigDecimal giftAmount = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promotegiftvalue");
        String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
        // Zero amounts and empty seq lists are ignored. A negative amount is still shared.
        if (giftAmount.compareTo(BigDecimal.ZERO) != 0
                && !StringUtils.isEmpty(goodsSeq)) {
            updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
        } else {
            return;
        }

    }

    public static void sharePromoteGiftAmount(DynamicObjectCollection docGoodsEntry,
                                              DynamicObjectCollection docPromoteEntry,
                                              DynamicObject doSubPromoteEntry) {

        if (CollectionUtils.isEmpty(docGoodsEntry) || doSubPromoteEntry == null) {
            return;
        }
        BigDecimal giftAmount = DynamicObjectUtil.getBigDecimal(doSubPromoteEntry, "promotegiftvalue");
        // Unlike the two-argument overload, this one shares only positive amounts.
        if (giftAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        long promoteId = DynamicObjectUtil.getLong(doSubPromoteEntry, "promotionactid");
        DynamicObject promoteEntry = docPromoteEntry.stream().filter(x ->
                DynamicObjectUtils.getLong(x, "promotionid") == promoteId
        ).findFirst().orElse(null);
        if (promoteEntry == null) {
            return;
        }

        int promoteSeq = DynamicObjectUtils.getInt(promoteEntry, "seq");
        // The promotion must have a non-booked goods line of gift type PROMOTENEW whose promoteseq
        // matches the promotion row's seq.
        DynamicObject promoteSeqEntry = docGoodsEntry.stream().filter(x ->
                DynamicObjectUtil.getInt(x, "promoteseq") == promoteSeq
                        && StringUtils.equals(DynamicObjectUtil.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())
                        && (!DynamicObjectUtil.getBoolean(x, "isbook"))
        ).findFirst().orElse(null);
        if (promoteSeqEntry == null) {
            return;
        }
        String goodsSeq = DynamicObjectUtil.getString(doSubPromoteEntry, "exegoodsseq");
        updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
    }

    private static void updateGiftDiscountAmount(DynamicObjectCollection docGoodsEntry, String goodsSeq, BigDecimal giftAmount) {
        BigDecimal sumShareAmount = BigDecimal.ZERO;
        List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
        BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);

        BigDecimal giftDiscountAmount;
        for (int i = 0; i < lstGoodsSeq.size(); i++) {
            int finalIndex = i;
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex))).findFirst().orElse(null);
            if (doGoodsEntry == null) {
                continue;
            }
            BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");

            if (i == lstGoodsSeq.size() - 1) {
                // the last line takes the remainder
                BigDecimal lineGoodsDiscount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "giftdiscountamount");
                // The last listed line takes the gift amount minus what the earlier lines
                // received, so the shares add up to exactly giftAmount.
                giftDiscountAmount = lineGoodsDiscount.add(giftAmount.subtract(sumShareAmount));
            } else {
                // share in proportion to the line's balance amount
                BigDecimal goodsShareAmount = (balAmount.multiply(giftAmount)).divide(goodsAmount, 2, RoundingMode.HALF_UP);
                BigDecimal lineGoodsDiscount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "giftdiscountamount");
                giftDiscountAmount = lineGoodsDiscount.add(goodsShareAmount);
                sumShareAmount = sumShareAmount.add(goodsShareAmount);
            }

            // The new giftdiscountamount (the existing value plus this share) is passed in, so the
            // line amounts are recalculated around it.
            Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "giftdiscountamount", giftDiscountAmount, false);
            SaleAmountHelper.setData(amountResult, doGoodsEntry);
        }

    }

    /**
     * Sums balamount over the listed seqs. A seq that appears twice is counted twice, and a seq
     * with no matching line adds nothing.
     */
    public static BigDecimal getGoodsAmount(List<String> lstGoodsSeq, DynamicObjectCollection docGoodsEntry) {
        BigDecimal goodsAmount = BigDecimal.ZERO;
        for (String seq : lstGoodsSeq) {
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), seq)).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                goodsAmount = goodsAmount.add(balAmount);
            }
        }
        return goodsAmount;
    }

    public static Map<String, BigDecimal> calcGoodsAmount(List<DynamicObject> docGoodsEntry,
                                                          DynamicObject doTicketType, String usageMode) {
        // usage mode 0 and 1 sum the balance amounts of all matching lines;
        // usage mode 2 returns the discount price of the first matching line
        String goodsSeq = "";
        BigDecimal sumAmount = BigDecimal.ZERO;
        Map<String, BigDecimal> mapResult = new HashMap<>(0);
        DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType, "tictgoodsentry");
        if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docTictGoods)) {
            return mapResult;
        }

        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            String seq = DynamicObjectUtil.getString(doGoodsEntry, "seq");
            for (DynamicObject goods : docTictGoods) {
                String goodsType =  DynamicObjectUtils.getString(goods, "type");
                long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
                Set<Object> classIds = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
                long goodsId = 0;
                long brandId = DynamicObjectUtils.getPkValue(goods, "brand");
                List<Long> saleAttrIds = new ArrayList<>(0);
                List<Long> invTypeIds = new ArrayList<>(0);

                DynamicObjectCollection docSaleAttr = DynamicObjectUtils.getDynamicObjectCollection(goods, "saleattr");
                if (!CollectionUtils.isEmpty(docSaleAttr)) {
                    saleAttrIds = MultiBaseDataUtil.getMultiF7PKValueList(docSaleAttr);
                }
                DynamicObjectCollection docInvType = DynamicObjectUtils.getDynamicObjectCollection(goods, "invttype");
                if (!CollectionUtils.isEmpty(docInvType)) {
                    invTypeIds = MultiBaseDataUtil.getMultiF7PKValueList(docInvType);
                }

                switch (goodsType) {
                    case "1":
                        goodsId = DynamicObjectUtils.getPkValue(goods, "goods");
                        if (DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid") != goodsId) {
                            // This continue applies to the loop over ticket goods rows: it moves
                            // to the next ticket row, not out of the switch.
                            continue;
                        }
                        break;
                    case "2":
                        // Goods class matching uses classIds, which includes the child classes of
                        // the ticket row's goods class.
                        if (!TicketAmountHelper.isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))) {
                            continue;
                        }
                        break;
                    case "3":
                        if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId) {
                            continue;
                        }
                        break;
                    case "5":
                        if (!TicketAmountHelper.isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))
                                || DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId) {
                            continue;
                        }
                        break;
                    // Any other type puts no goods, class or brand restriction on the line. Only
                    // the sale attribute and inventory type check below applies.
                    default:
                        break;
                }

                if (!TicketAmountHelper.isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, Collections.singletonList(doGoodsEntry))) {
                    continue;
                }

                if (StringUtils.equals("0", usageMode) || StringUtils.equals("1", usageMode)) {
                    BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                    sumAmount = sumAmount.add(balAmount);
                    if (StringUtils.isEmpty(goodsSeq)) {
                        goodsSeq = seq;
                    } else {
                        goodsSeq = goodsSeq + "," + seq;
                    }
                    // Stops at the first ticket row that matches, so each order line is added to
                    // the sum at most once.
                    break;
                } else if (StringUtils.equals("2", usageMode)) {
                    BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                    sumAmount = sumAmount.add(balPrice);
                    mapResult.put(seq, sumAmount);
                    // Usage mode 2 returns on the first matching line. The key is that line's seq
                    // and the value is its discountprice.
                    return mapResult;
                }
            }
        }


        if (StringUtils.isNotEmpty(goodsSeq)) {
            // The key is the comma-joined seqs, for example "1,3" mapped to 250.00, in the same
            // form the share methods split on commas. An unknown usage mode, or no match at all,
            // returns an empty map.
            mapResult.put(goodsSeq, sumAmount);
        }
        return mapResult;
    }


    protected static StringBuilder getPayErrorMsg(PayResult payResult) {
        StringBuilder msg = new StringBuilder();
        return msg;
    }
}
