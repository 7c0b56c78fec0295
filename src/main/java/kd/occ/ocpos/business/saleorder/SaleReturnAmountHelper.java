/*
 * Computes per-line amount maps for sales-return rows from a sales order's goods entries. Each map
 * holds BigDecimal values keyed by field name. The public getLineAmountMapBySaleQty finds the
 * source entry by id and passes it, with the currency's amount precision, to
 * getRowAmountMapBySaleQty, which prorates the source amounts over the return quantity.
 * getLineAmountMap instead recalculates a row after one field is edited. Both build their map
 * first and then call getLineReceivableAmount, which reads keys already in the map and adds
 * retrecefinalamount and linereceivableamount; gift rows (ispresent) get an empty map from both
 * paths and skip that step.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 销售退货金额公式
 */
public class SaleReturnAmountHelper {

    /**
     * 根据退货数量算销售行上的金额相关字段
     * 
     * @param saleOrder 销售单
     * @param srcBillEntryId 销售单分录id
     * @param retOrgId 退货门店id
     * @param branchId 机构id
     * @param newValue 要修改后退货数量
     * @return 金额信息表，找不到分录时为null
     */
    public static Map<String, BigDecimal> getLineAmountMapBySaleQty(DynamicObject saleOrder, long srcBillEntryId,
        long retOrgId, long branchId, BigDecimal newValue) {
        // 销售单分录
        DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
        // 从销售行中获取金额
        DynamicObject goodsEntry = goodsEntryEntity.stream()
            .filter(s -> CommonUtil.formatObejctToLong(s.getPkValue()) == srcBillEntryId).findFirst().orElse(null);
        // The entry is matched by converting its primary key with CommonUtil.formatObejctToLong
        // and comparing it with srcBillEntryId. The first match wins, and when none matches the
        // method returns null instead of a map, so callers must check for null.
        if (ObjectUtils.isEmpty(goodsEntry)) {
            return null;
        }
        // 精度
        int amtPrecision = saleOrder.getInt("currencyid.amtprecision");
        // Amount precision comes from the order's currency (currencyid.amtprecision) and is the
        // scale for every prorated return amount in getRowAmountMapBySaleQty, while the quantity
        // ratios there use a fixed scale of 8.
        return getRowAmountMapBySaleQty(goodsEntry, retOrgId, branchId, newValue, amtPrecision);
    }

    /**
     * 录入行销售行公式
     * 
     * @param goodsEntry 销售单分录
     * @param retOrgId 退货门店
     * @param branchId 机构id
     * @param fieldName 当前编辑字段
     * @param newValue 编辑字段新值
     * @return map
     */
    public static Map<String, BigDecimal> getLineAmountMap(DynamicObject goodsEntry, long retOrgId, long branchId,
        String fieldName, BigDecimal newValue) {

        // Recalculates a row after fieldName was edited to newValue. The switch applies the edit
        // and the amounts tied directly to it. Derived totals, scales, discount price and rate are
        // then rebuilt from the updated locals, and getLineReceivableAmount completes the map. A
        // field name with no case falls to default and only triggers the rebuild.
        Map<String, BigDecimal> amountResult = new HashMap<>(16);

        // 赠品不修改
        boolean isPresent = goodsEntry.getBoolean("ispresent");
        // Gift rows return the empty map, so no key is present and getLineReceivableAmount is not
        // called for them.
        if (isPresent) {
            return amountResult;
        }

        // Divisor and multiplier for the percentage fields discountrate, depositscale and
        // finalpaymentscale, which hold percentages such as 95 for 95% rather than fractions.
        BigDecimal oneHundred = new BigDecimal(100);

        // 是否预定单
        boolean isBook = goodsEntry.getBoolean("isbook");
        BigDecimal manualdiscount = goodsEntry.getBigDecimal("manualdiscount");
        BigDecimal promotiondiscount = goodsEntry.getBigDecimal("promotiondiscount");
        BigDecimal coupondiscount = goodsEntry.getBigDecimal("coupondiscount");
        BigDecimal integraldistamount = goodsEntry.getBigDecimal("integraldistamount");
        BigDecimal giftdiscountamount = goodsEntry.getBigDecimal("giftdiscountamount");
        BigDecimal stddiscountamount = goodsEntry.getBigDecimal("stddiscountamount");
        BigDecimal notincomedisamount = goodsEntry.getBigDecimal("notincomedisamount");
        BigDecimal ticketshareamount = goodsEntry.getBigDecimal("ticketshareamount");
        BigDecimal pushfinalamount = goodsEntry.getBigDecimal("pushfinalamount");// 下推尾款
        BigDecimal retailPrice = goodsEntry.getBigDecimal("retailprice");// 原价
        BigDecimal discountprice = goodsEntry.getBigDecimal("discountprice");// 折扣价
        BigDecimal amount = goodsEntry.getBigDecimal("amount");// 销售金额
        BigDecimal balamount = goodsEntry.getBigDecimal("balamount");// 结算金额
        BigDecimal discountrate = goodsEntry.getBigDecimal("discountrate");// 打折率
        BigDecimal finalpayment = goodsEntry.getBigDecimal("finalpayment");// 尾款
        BigDecimal receivedfinalpayment = goodsEntry.getBigDecimal("receivedfinalpayment");// 已收尾款
        BigDecimal norecefinalamount = goodsEntry.getBigDecimal("norecefinalamount");// 待收
        BigDecimal expectfinalamount = goodsEntry.getBigDecimal("expectfinalamount");// 预计尾款
        BigDecimal receexpectfinalamount = goodsEntry.getBigDecimal("receexpectfinalamount");// 实收
        BigDecimal noreceexpectfinalamount = goodsEntry.getBigDecimal("noreceexpectfinalamount");// 预计待收
        BigDecimal deposit = goodsEntry.getBigDecimal("deposit");// 订金
        // When saleqty is the edited field this local is replaced by newValue, and that new
        // quantity drives discountprice and the quantity ratio below.
        BigDecimal saleQty = goodsEntry.getBigDecimal("saleqty");// 销售退货数量
        BigDecimal mustretqty = goodsEntry.getBigDecimal("mustretqty");// 可退数量
        // Neither scale is read from the entry. Each starts at zero and stays zero unless newValue
        // sets it or the recalculation after the switch assigns it. mustBalamount is overwritten
        // after the switch in every case.
        BigDecimal depositscale = BigDecimal.ZERO; // 定金比率
        BigDecimal finalpaymentscale = BigDecimal.ZERO; // 尾款比率
        BigDecimal mustBalamount = BigDecimal.ZERO; // 应收
        // Each case replaces the edited local and recomputes only what depends on it. The line
        // identity used is balamount = amount - notincomedisamount - stddiscountamount -
        // ticketshareamount - promotiondiscount. Editing one of the discount terms recomputes
        // balamount, while editing balamount, discountprice or discountrate recomputes
        // stddiscountamount as the balancing term.
        switch (fieldName) {
            case "saleqty": // saleqty数量改变结算金额
                saleQty = newValue;
                // Example: discountprice 9.50 and newValue 3 give balamount 28.50, and retailprice
                // 10 gives amount 30.00. After the switch, discountprice is rebuilt as 28.50 / 3 =
                // 9.50 and discountrate as 28.50 * 100 / 30.00 = 95.00. stddiscountamount is left
                // as read.
                balamount = discountprice.multiply(saleQty).setScale(2, RoundingMode.HALF_UP); // 计算结算金額
                amount = retailPrice.multiply(saleQty).setScale(2, RoundingMode.HALF_UP);
                break;
            case "discountprice":
                discountprice = newValue;
                balamount = discountprice.multiply(saleQty).setScale(2, RoundingMode.HALF_UP); // 计算结算金額
                stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);

                break;
            case "stddiscountamount":
                stddiscountamount = newValue;
                // Example: amount 100, notincomedisamount 5, new stddiscountamount 10,
                // ticketshareamount 0 and promotiondiscount 15 give balamount 70.
                balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "notincomedisamount":
                notincomedisamount = newValue;
                balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "discountrate":
                discountrate = newValue;
                // discountrate is a percentage of amount: amount 200 and rate 85 give balamount
                // 170.00. stddiscountamount then absorbs the remaining 30 minus the other discount
                // terms.
                balamount = amount.multiply(discountrate).divide(oneHundred, 2, RoundingMode.HALF_UP);
                stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "balamount":
                balamount = newValue;
                stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "deposit": // 变订金应算定金比率
                // Only deposit changes here. depositscale is derived from it after the switch as
                // deposit * 100 / (balamount - manualdiscount).
                deposit = newValue;
                break;
            case "depositscale":// 变定金比率，应算订金
                depositscale = newValue;
                // mustBalamount (settlement minus item discount) is the base for both scales. For
                // example, balamount 500, manualdiscount 20 and scale 30 give deposit 480 * 30 /
                // 100 = 144.00.
                mustBalamount = balamount.subtract(manualdiscount);
                deposit = mustBalamount.multiply(depositscale).divide(oneHundred, 2, RoundingMode.HALF_UP);
                break;

            case "manualdiscount":// 变单品优惠：调整定金比率、尾款比率
                // No amount is recomputed in this case. The new manualdiscount changes
                // mustBalamount after the switch, and through it the recomputed scales.
                manualdiscount = newValue;
                break;
            case "ticketshareamount":
                ticketshareamount = newValue;
                balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "promotiondiscount":
                promotiondiscount = newValue;
                balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
                    .subtract(promotiondiscount);
                break;
            case "coupondiscount":
                coupondiscount = newValue;
                break;
            case "integraldistamount":
                integraldistamount = newValue;
                break;
            case "giftdiscountamount":
                giftdiscountamount = newValue;
                break;
            case "finalpayment":
                finalpayment = newValue;
                // norecefinalamount is the outstanding part: the final payment minus what was
                // already received.
                norecefinalamount = finalpayment.subtract(receivedfinalpayment);
                break;
            case "finalpaymentscale": // 变尾款比率：调整尾款
                finalpaymentscale = newValue;
                mustBalamount = balamount.subtract(manualdiscount);
                // Same base as depositscale. mustBalamount 480 with scale 50 gives finalpayment
                // 240.00, and with 100 already received, norecefinalamount 140.00.
                finalpayment = mustBalamount.multiply(finalpaymentscale).divide(oneHundred, 2, RoundingMode.HALF_UP);
                norecefinalamount = finalpayment.subtract(receivedfinalpayment);
                break;
            case "expectfinalamount":
                expectfinalamount = newValue;
                // The expected outstanding amount is the expected final amount minus what was
                // actually received against it.
                noreceexpectfinalamount = expectfinalamount.subtract(receexpectfinalamount);
                break;
            default:
                break;
        }

        // The shared-discount total adds manualdiscount, coupon, points and gift discounts to
        // promotiondiscount. The discount total on the next line adds the three discount terms of
        // the balamount identity, so promotiondiscount appears in both.
        BigDecimal sumsharediscount = manualdiscount.add(promotiondiscount).add(coupondiscount)
            .add(integraldistamount).add(giftdiscountamount);
        BigDecimal sumdiscountamount = stddiscountamount.add(notincomedisamount).add(promotiondiscount);// 折扣合计

        // 应收
        mustBalamount = balamount.subtract(manualdiscount);

        // Book rows derive depositscale from deposit, and other rows derive finalpaymentscale from
        // finalpayment. The step is skipped when that same scale was edited, so the typed value
        // survives. A zero mustBalamount gives 100 instead of a division. For book rows,
        // finalpaymentscale stays zero unless it was the edited field.
        if (isBook) {// 预定单根据定金编辑
            if (!fieldName.equalsIgnoreCase("depositscale")) {
                depositscale = BigDecimal.ZERO;

                if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: deposit 144 and mustBalamount 480 give 144 * 100 / 480 = 30.00.
                    depositscale = deposit.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
                } else {
                    depositscale = oneHundred;
                }
            }
        } else {// 普通单据根据尾款比率基准编辑尾款字段
            if (!fieldName.equalsIgnoreCase("finalpaymentscale")) {
                if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
                    finalpaymentscale = finalpayment.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
                } else {
                    finalpaymentscale = oneHundred;
                }
            }
        }

        // An edited discountprice is kept as typed. Otherwise it is rebuilt as balamount per unit
        // at scale 2, and a zero quantity makes it equal to balamount.
        if (!fieldName.equalsIgnoreCase("discountprice")) {
            if (saleQty.compareTo(BigDecimal.ZERO) != 0) {
                discountprice = balamount.divide(saleQty, 2, RoundingMode.HALF_UP);
            } else {
                discountprice = balamount;
            }
        }
        // discountrate is rebuilt unless the edited field is depositscale. When amount is zero and
        // balamount is not, it becomes 100; when both are zero, the entry's rate is left as read.
        if (!fieldName.equalsIgnoreCase("depositscale")) {
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                discountrate = balamount.multiply(oneHundred).divide(amount, 2, RoundingMode.HALF_UP);
            } else {
                if (balamount.compareTo(BigDecimal.ZERO) != 0) {
                    discountrate = oneHundred;
                }
            }
        }
        // For book rows this repeats the depositscale formula used above. The two differ only when
        // mustBalamount is zero: here the scale becomes 100 only if deposit is non-zero, otherwise
        // the earlier value stays (100 for book rows, 0 for others).
        if (!fieldName.equalsIgnoreCase("depositscale")) {
            if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
                depositscale = deposit.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
            } else {
                if (deposit.compareTo(BigDecimal.ZERO) != 0) {
                    depositscale = oneHundred;
                }
            }
        }
        // realamount receives the same value as balamount, and realprice the same value as
        // discountprice.
        amountResult.put("balamount", balamount);// 结算金額
        amountResult.put("realprice", discountprice); // 实收单价
        amountResult.put("realamount", balamount); // 实收金额
        amountResult.put("manualdiscount", manualdiscount); // 单品优惠
        amountResult.put("coupondiscount", coupondiscount);// 券折扣
        amountResult.put("integraldistamount", integraldistamount); // 积分
        amountResult.put("promotiondiscount", promotiondiscount); // 促销折扣
        amountResult.put("stddiscountamount", stddiscountamount); // 标准优惠
        amountResult.put("notincomedisamount", notincomedisamount); // 积分不计入收益
        amountResult.put("giftdiscountamount", giftdiscountamount); // 赠品折扣额
        amountResult.put("ticketshareamount", ticketshareamount); // 门票优惠均摊额
        amountResult.put("sumsharediscount", sumsharediscount); // 优惠合计
        amountResult.put("sumdiscountamount", sumdiscountamount); // 折扣合计
        amountResult.put("deposit", deposit);
        amountResult.put("depositscale", depositscale);
        // The two outstanding amounts pass through from the entry unless the finalpayment,
        // finalpaymentscale or expectfinalamount edit recomputed them.
        amountResult.put("norecefinalamount", norecefinalamount);
        amountResult.put("noreceexpectfinalamount", noreceexpectfinalamount);
        amountResult.put("expectfinalamount", expectfinalamount);
        amountResult.put("receexpectfinalamount", receexpectfinalamount);
        amountResult.put("discountprice", discountprice); // 折扣价
        amountResult.put("discountrate", discountrate);// 打折率
        amountResult.put("amount", amount);
        amountResult.put("finalpayment", finalpayment);// 尾款
        amountResult.put("finalpaymentscale", finalpaymentscale);// 尾款比率
        // pushfinalamount is copied unchanged from the entry. getLineReceivableAmount uses it as
        // the base for retrecefinalamount.
        amountResult.put("pushfinalamount", pushfinalamount);// 尾款

        // The row quantity (the new value when saleqty was edited) divided by the returnable
        // quantity at scale 8. It stays zero when mustretqty is zero, and it is positive here,
        // unlike the negated ratio in getRowAmountMapBySaleQty. For example, 2 of 5 returnable
        // gives 0.40000000.
        BigDecimal retQtyMustRetQtyRatio = BigDecimal.ZERO;
        if (mustretqty.compareTo(BigDecimal.ZERO) != 0) {
            retQtyMustRetQtyRatio = saleQty.divide(mustretqty, 8, RoundingMode.HALF_UP);
        }
        // 行应收金额
        getLineReceivableAmount(retOrgId, branchId, isBook, retQtyMustRetQtyRatio, amountResult);
        return amountResult;
    }

    /**
     * 获取每一行上的金额
     * 
     * @param goodsEntry 要计算的行
     * @param retOrgId 退货门店
     * @param branchId 机构id
     * @param returnQty 退货数量
     * @param amtPrecision 金额精度
     * @return 金额信息表
     */
    private static Map<String, BigDecimal> getRowAmountMapBySaleQty(DynamicObject goodsEntry, long retOrgId,
        long branchId, BigDecimal returnQty, int amtPrecision) {
        // Builds the return-side amounts for one source row. returnQty is expected to be negative:
        // a full return is detected as returnQty equal to -saleqty, and the ratios negate
        // returnQty over a quantity to get a positive share. saleqty is used as a divisor without
        // a guard, so it must be non-zero.
        Map<String, BigDecimal> amountResult = new HashMap<>(16);

        // 赠品不计算金额
        boolean isPresent = goodsEntry.getBoolean("ispresent");
        // Gift rows return the empty map without the receivable keys.
        if (isPresent == true) {
            return amountResult;
        }

        // 退货默认值
        BigDecimal retfinalpayment = BigDecimal.ZERO;
        // These four values stay zero unless a branch below sets them. Book rows set only the
        // expected-final pair, and other rows set only the final-payment pair.
        BigDecimal retreceivedfinalpayment = BigDecimal.ZERO;
        BigDecimal retexpectfinalamount = BigDecimal.ZERO;
        BigDecimal retreceexpectfinalamount = BigDecimal.ZERO;

        // 是否预定单
        boolean isBook = goodsEntry.getBoolean("isbook");
        // 销售数量
        BigDecimal saleQty = goodsEntry.getBigDecimal("saleqty");
        // 可退数量
        BigDecimal mustRetQty = goodsEntry.getBigDecimal("mustretqty");
        // 已退数量
        BigDecimal hasPushQty = saleQty.subtract(mustRetQty);

        // 销售金额
        BigDecimal retamount = goodsEntry.getBigDecimal("amount").negate();
        // 结算金额
        BigDecimal balamount = goodsEntry.getBigDecimal("balamount");
        // Each ret value starts as the negated share of the row not yet returned: hasPushQty
        // (saleqty minus mustretqty, the already-returned quantity) times the amount over saleqty,
        // minus the amount. With saleqty 5, mustretqty 3 and balamount 100, this gives 2 * 100 / 5
        // - 100 = -60.00, the value of the remaining three units. The same pattern repeats for
        // each discount field and the deposit.
        BigDecimal retbalamount = hasPushQty.multiply(balamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
            .subtract(balamount);
        // 实收金额
        BigDecimal realamount = goodsEntry.getBigDecimal("realamount");
        BigDecimal retrealamount = hasPushQty.multiply(realamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
            .subtract(realamount);
        // 单品优惠
        BigDecimal manualdiscount = goodsEntry.getBigDecimal("manualdiscount");
        BigDecimal retmanualdiscount =
            hasPushQty.multiply(manualdiscount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(manualdiscount);
        // 促销成交价优惠
        BigDecimal promotiondiscount = goodsEntry.getBigDecimal("promotiondiscount");
        BigDecimal retpromotiondiscount =
            hasPushQty.multiply(promotiondiscount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(promotiondiscount);
        // 券折扣
        BigDecimal coupondiscount = goodsEntry.getBigDecimal("coupondiscount");
        BigDecimal retcoupondiscount =
            hasPushQty.multiply(coupondiscount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(coupondiscount);
        // 积分抵扣
        BigDecimal integraldistamount = goodsEntry.getBigDecimal("integraldistamount");
        BigDecimal retintegraldistamount =
            hasPushQty.multiply(integraldistamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(integraldistamount);
        // 赠品优惠额
        BigDecimal giftdiscountamount = goodsEntry.getBigDecimal("giftdiscountamount");
        BigDecimal retgiftdiscountamount =
            hasPushQty.multiply(giftdiscountamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(giftdiscountamount);
        // 标准优惠额
        BigDecimal stddiscountamount = goodsEntry.getBigDecimal("stddiscountamount");
        BigDecimal retstddiscountamount =
            hasPushQty.multiply(stddiscountamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(stddiscountamount);
        // 积分不计入收益
        BigDecimal notincomedisamount = goodsEntry.getBigDecimal("notincomedisamount");
        BigDecimal retnotincomedisamount =
            hasPushQty.multiply(notincomedisamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(notincomedisamount);
        // 门票优惠均摊额
        BigDecimal ticketshareamount = goodsEntry.getBigDecimal("ticketshareamount");
        BigDecimal retticketshareamount =
            hasPushQty.multiply(ticketshareamount).divide(saleQty, amtPrecision, RoundingMode.HALF_UP)
                .subtract(ticketshareamount);
        // 押金
        BigDecimal deposit = goodsEntry.getBigDecimal("deposit");
        // For book rows, the branch below replaces this prorated deposit with a value built from
        // the deposit bookkeeping fields.
        BigDecimal retdepositamount =
            hasPushQty.multiply(deposit).divide(saleQty, amtPrecision, RoundingMode.HALF_UP).subtract(deposit);
        // Book rows use: returnable deposit = -(deposit - addeposit + retdeposit); expected final
        // = -(expectfinalamount - adexpectfinalamount + refundexpectfinalamount); received
        // expected final = -(receexpectfinalamount - adexpectfinalamount +
        // adrefundbookfinalamount). Other rows use: final payment = -(finalpayment +
        // refundfinalamount); consumed = -(receivedfinalpayment + adpushretfinalamount). These are
        // whole-row values, scaled later for partial returns.
        if (isBook) {// 预定单押金计算公式
            // 已退押金
            BigDecimal addeposit = goodsEntry.getBigDecimal("addeposit");
            // 退货后已价押金
            BigDecimal retdeposit = goodsEntry.getBigDecimal("retdeposit");
            // 可退押金
            retdepositamount = deposit.subtract(addeposit).add(retdeposit).negate();
            // 预计尾款
            BigDecimal expectfinalamount = goodsEntry.getBigDecimal("expectfinalamount");
            // 已退预计尾款
            BigDecimal adexpectfinalamount = goodsEntry.getBigDecimal("adexpectfinalamount");
            // 退货后预计尾款
            BigDecimal refundexpectfinalamount = goodsEntry.getBigDecimal("refundexpectfinalamount");
            // 预计可退尾款
            retexpectfinalamount = expectfinalamount.subtract(adexpectfinalamount).add(refundexpectfinalamount).negate();

            // 已收尾款
            BigDecimal receexpectfinalamount = goodsEntry.getBigDecimal("receexpectfinalamount");
            // 已退已收尾款
            adexpectfinalamount = goodsEntry.getBigDecimal("adexpectfinalamount");
            // 退货后尾部金额
            BigDecimal adrefundbookfinalamount = goodsEntry.getBigDecimal("adrefundbookfinalamount");
            // 预计可退尾款
            retreceexpectfinalamount =
                receexpectfinalamount.subtract(adexpectfinalamount).add(adrefundbookfinalamount).negate();
        } else {
            // 尾款
            BigDecimal finalpayment = goodsEntry.getBigDecimal("finalpayment");
            // 已退尾款
            BigDecimal refundfinalamount = goodsEntry.getBigDecimal("refundfinalamount");
            // 可退尾款
            retfinalpayment = finalpayment.add(refundfinalamount).negate();

            // 已收尾款
            BigDecimal receivedfinalpayment = goodsEntry.getBigDecimal("receivedfinalpayment");
            // 可退实收尾款
            BigDecimal adpushretfinalamount = goodsEntry.getBigDecimal("adpushretfinalamount");
            // 尾款消耗，此字段为负数
            retreceivedfinalpayment = receivedfinalpayment.add(adpushretfinalamount).negate();

        }
        // 非全部退货时，按退货数量占销售数量的比率计算销售金额
        if (saleQty.compareTo(returnQty.negate()) != 0) {
            // The sales amount is prorated against the original sale quantity, while the other
            // amounts use the returnable quantity. returnQty -2 of saleqty 5 gives ratio
            // 0.40000000, so amount 100 becomes -40.00. When returnQty equals -5, the full negated
            // amount is kept without rounding.
            BigDecimal retQtySrcSaleQtyRatio = returnQty.divide(saleQty, 8, RoundingMode.HALF_UP).negate();
            retamount = retQtySrcSaleQtyRatio.multiply(retamount).setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        // The ratio to the returnable quantity is computed even for a full return, where it equals
        // 1 and getLineReceivableAmount skips its final-amount adjustment. The division has no
        // guard, so mustRetQty must be non-zero.
        BigDecimal retQtyMustRetQtyRatio = returnQty.divide(mustRetQty, 8, RoundingMode.HALF_UP).negate();

        // Only a partial return of the remaining quantity rescales. Continuing the example, -60.00
        // remaining with returnQty -1 of 3 gives ratio 0.33333333, so -19.9999998, rounded to
        // -20.00 at precision 2. A full return keeps the remaining amounts unrounded.
        if (mustRetQty.compareTo(returnQty.negate()) != 0) {
            retbalamount = retQtyMustRetQtyRatio.multiply(retbalamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retrealamount = retQtyMustRetQtyRatio.multiply(retrealamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retmanualdiscount =
                retQtyMustRetQtyRatio.multiply(retmanualdiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retpromotiondiscount =
                retQtyMustRetQtyRatio.multiply(retpromotiondiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retcoupondiscount =
                retQtyMustRetQtyRatio.multiply(retcoupondiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retintegraldistamount =
                retQtyMustRetQtyRatio.multiply(retintegraldistamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retgiftdiscountamount =
                retQtyMustRetQtyRatio.multiply(retgiftdiscountamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retstddiscountamount =
                retQtyMustRetQtyRatio.multiply(retstddiscountamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retnotincomedisamount =
                retQtyMustRetQtyRatio.multiply(retnotincomedisamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retticketshareamount =
                retQtyMustRetQtyRatio.multiply(retticketshareamount).setScale(amtPrecision, RoundingMode.HALF_UP);
            retdepositamount =
                retQtyMustRetQtyRatio.multiply(retdepositamount).setScale(amtPrecision, RoundingMode.HALF_UP);

            // Only the pair set by the matching branch above is scaled; the other pair is still
            // zero.
            if (isBook) {
                // 退货后预计退尾款
                retexpectfinalamount =
                    retQtyMustRetQtyRatio.multiply(retexpectfinalamount).setScale(amtPrecision, RoundingMode.HALF_UP);
                // 可退实收尾款
                retreceexpectfinalamount =
                    retQtyMustRetQtyRatio.multiply(retreceexpectfinalamount).setScale(amtPrecision,
                        RoundingMode.HALF_UP);
            } else {
                // 可退尾款
                retfinalpayment =
                    retQtyMustRetQtyRatio.multiply(retfinalpayment).setScale(amtPrecision, RoundingMode.HALF_UP);
                // 可退实收尾款
                retreceivedfinalpayment =
                    retQtyMustRetQtyRatio.multiply(retreceivedfinalpayment).setScale(amtPrecision, RoundingMode.HALF_UP);
            }
        }

        BigDecimal retsumsharediscount =
            retmanualdiscount.add(retpromotiondiscount).add(retcoupondiscount).add(retintegraldistamount)
                .add(retgiftdiscountamount);// 优惠合计
        // The discount total is built as in getLineAmountMap. The outstanding returnable final
        // payment computed next is zero for book rows, because both of its terms stayed zero.
        BigDecimal retsumdiscountamount = retstddiscountamount.add(retnotincomedisamount)
            .add(retpromotiondiscount);// 折扣合计
        // 可退待收尾款
        BigDecimal retnorecefinalamount = retfinalpayment.subtract(retreceivedfinalpayment);// 可退待收尾款

        // 原单待收尾款
        BigDecimal norecefinalamount = goodsEntry.getBigDecimal("norecefinalamount");
        // pushfinalamount is the source row's whole outstanding final payment, not prorated;
        // getLineReceivableAmount scales it itself using the ratio.
        BigDecimal pushfinalamount = norecefinalamount;

        amountResult.put("amount", retamount); // 销售金额
        amountResult.put("balamount", retbalamount); // 结算金额
        amountResult.put("realamount", retrealamount); // 实收金额
        amountResult.put("manualdiscount", retmanualdiscount); // 单品优惠
        amountResult.put("promotiondiscount", retpromotiondiscount); // 促销成交价优惠
        amountResult.put("coupondiscount", retcoupondiscount); // 券折扣
        amountResult.put("integraldistamount", retintegraldistamount); // 积分抵扣
        amountResult.put("giftdiscountamount", retgiftdiscountamount); // 赠品优惠额
        amountResult.put("stddiscountamount", retstddiscountamount); // 标准优惠额
        amountResult.put("notincomedisamount", retnotincomedisamount); // 积分不计入收益
        amountResult.put("ticketshareamount", retticketshareamount); // 门票优惠均摊额
        amountResult.put("sumdiscountamount", retsumdiscountamount); // 折扣合计不含整单和券
        amountResult.put("sumsharediscount", retsumsharediscount); // 优惠合计
        amountResult.put("finalpayment", retfinalpayment); // 可退尾款
        // Only this path writes receivedfinalpayment; the retnorecefinalamount under
        // norecefinalamount is derived from it.
        amountResult.put("receivedfinalpayment", retreceivedfinalpayment); // 消耗尾款
        amountResult.put("norecefinalamount", retnorecefinalamount); // 可退待收尾款
        amountResult.put("expectfinalamount", retexpectfinalamount); // 退货后预计退尾款,预计尾款
        amountResult.put("receexpectfinalamount", retreceexpectfinalamount); // 可退实收尾款
        amountResult.put("deposit", retdepositamount); // 可退押金
        amountResult.put("pushfinalamount", pushfinalamount);

        // 计算行应收金额
        getLineReceivableAmount(retOrgId, branchId, isBook, retQtyMustRetQtyRatio, amountResult);

        return amountResult;
    }

    /**
     * 计算该行上的应收金额
     *
     * @param orgId 退货门店id
     * @param branchId 机构id
     * @param isBook 是否是预订单
     * @param retQtyMustRetQtyRatio 退货数量/可退数量的倍率
     * @param amountResult 金额信息表
     */
    private static void getLineReceivableAmount(long orgId, long branchId, boolean isBook,
        BigDecimal retQtyMustRetQtyRatio, Map<String, BigDecimal> amountResult) {
        // Reads deposit and pushfinalamount, then either receexpectfinalamount (book rows) or
        // balamount, manualdiscount and norecefinalamount (other rows). Both callers put all of
        // these keys before calling.
        BigDecimal linereceivableamount = BigDecimal.ZERO;
        // 可退押金
        BigDecimal deposit = amountResult.get("deposit");
        // 原单尾款：pushfinalamount
        BigDecimal pushfinalamount = amountResult.get("pushfinalamount");
        // 退货尾款：实收
        BigDecimal retrecefinalamount = BigDecimal.ZERO;

        // 尾款参数
        String retFinalAmtHandleMode = SystemParamUtil.getRetFinalAmtHandleMode(orgId, branchId);

        // Under handling mode "1", non-book rows whose ratio is not 1 get retrecefinalamount =
        // pushfinalamount minus its prorated share rounded to 2 places. compareTo ignores scale,
        // so 1.00000000 counts as 1. For example, pushfinalamount 50 and ratio 0.4 give 50 - 20.00
        // = 30.00. Book rows, a ratio of 1 or other modes leave the value at zero.
        if (!isBook && retFinalAmtHandleMode.equals("1") && retQtyMustRetQtyRatio.compareTo(BigDecimal.ONE) != 0) {
            retrecefinalamount = pushfinalamount.subtract(
                pushfinalamount.multiply(retQtyMustRetQtyRatio).setScale(2, RoundingMode.HALF_UP));
        }

        if (isBook) {
            // 预定单（应收）
            // 可退实收预计尾款
            BigDecimal receexpectfinalamount = amountResult.get("receexpectfinalamount");
            // The book-row receivable is the returnable deposit plus the returnable received
            // expected final amount.
            linereceivableamount = deposit.add(receexpectfinalamount);
        } else {
            // 普通单（应收）
            // 结算金额
            BigDecimal balamount = amountResult.get("balamount");
            // 单品优惠
            BigDecimal manualdiscount = amountResult.get("manualdiscount");
            // 待收尾款
            BigDecimal norecefinalamount = amountResult.get("norecefinalamount");
            // The other-row receivable is settlement minus item discount minus the outstanding
            // final payment. Return amounts -60.00, -6.00 and -10.00 give -60 + 6 + 10 = -44.00.
            linereceivableamount = balamount.subtract(manualdiscount).subtract(norecefinalamount);
        }

        // 尾款处理方式为1时，退货尾款不超过行应收金额
        if (retFinalAmtHandleMode.equals("1")) {
            // Caps retrecefinalamount at -linereceivableamount so the sum on the next line cannot
            // exceed zero. With receivable -20 and 30, the value is cut to 20 and the receivable
            // becomes 0; with -44 and 30, the value stays and the receivable becomes -14.
            if (retrecefinalamount.compareTo(linereceivableamount.negate()) > 0) {
                retrecefinalamount = linereceivableamount.negate();
            }
            linereceivableamount = linereceivableamount.add(retrecefinalamount);
        }
        // 实收尾款
        amountResult.put("retrecefinalamount", retrecefinalamount);
        // Both keys are written in every mode, with retrecefinalamount as zero when no adjustment
        // applied.
        amountResult.put("linereceivableamount", linereceivableamount);
    }

}
