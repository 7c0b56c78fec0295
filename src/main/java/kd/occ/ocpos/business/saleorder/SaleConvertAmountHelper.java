/*
 * Recalculates the money fields of one goods line of a sale order for a converted quantity and
 * returns them in a map keyed by field name. The public method finds the line by its primary key,
 * reads the currency's amount precision and passes both to the private method, which does all the
 * arithmetic. Only lines that are not gifts, are pre-orders, and have nonzero sale and must-return
 * quantities get values; gift lines and lines that fail that test get an empty map. Amounts are
 * first cut to the must-return quantity's share, then scaled by the converted quantity, and rates
 * and totals are derived from the scaled values.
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

/**
 * Stateless helper: it has no fields and both methods are static.
 */
public class SaleConvertAmountHelper {

	/**
	 * 按转换数量重新计算销售单分录的金额字段
	 * 
	 * @param saleOrder    销售单
	 * @param srcBillEntryId 源单分录id
	 * @param newValue    要重新算金额的值
	 * @return 一行重算的金额，找不到分录时为null
	 */
	public static Map<String, BigDecimal> getLineAmountMapBySaleQty(DynamicObject saleOrder, long srcBillEntryId,
			BigDecimal newValue) {
		DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
		// Compares each entry's primary key, converted to long, with the source entry id; the
		// first match wins, and orElse(null) leaves goodsEntry null when nothing matches.
		DynamicObject goodsEntry = goodsEntryEntity.stream()
				.filter(s -> CommonUtil.formatObejctToLong(s.getPkValue()) == srcBillEntryId).findFirst().orElse(null);
		if (ObjectUtils.isEmpty(goodsEntry)) {
			// A missing line gives null, unlike the private method, which gives an empty map for
			// lines it does not recalculate.
			return null;
		}
		// 金额精度
		int amtPrecision = saleOrder.getInt("currencyid.amtprecision");
		return getRowAmountMapBySaleQty(goodsEntry, newValue, amtPrecision);
	}

	/**
	 * 按转换数量重新计算一行货物的金额字段
	 * 
	 * @param goodsEntry 销售单的一行货物
	 * @param cvtQty     要重新算金额的值
	 * @param amtPrecision 保留小数精度
	 * @return 一行重算的金额
	 */
	private static Map<String, BigDecimal> getRowAmountMapBySaleQty(DynamicObject goodsEntry,
			BigDecimal cvtQty, int amtPrecision) {
		// A new map is built on each call, and callers get this instance directly.
		Map<String, BigDecimal> amountResult = new HashMap<>(16);
		// 是赠品
		boolean isPresent = goodsEntry.getBoolean("ispresent");
		if (isPresent) {
			// Gift lines get an empty map, so callers see no amounts to change.
			return amountResult;
		}
		// 预订商品
		boolean isBook = goodsEntry.getBoolean("isbook");

		BigDecimal saleQty = goodsEntry.getBigDecimal("saleqty");
		BigDecimal mustRetQty = goodsEntry.getBigDecimal("mustretqty");
		// Both quantities must be nonzero because each serves as a divisor below; lines that fail
		// this test, or are not pre-orders, fall through to the empty map at the end.
		if (isBook && saleQty.compareTo(BigDecimal.ZERO) != 0 && mustRetQty.compareTo(BigDecimal.ZERO) != 0) {
			// 定金
			BigDecimal cvtdepositamount = BigDecimal.ZERO;
			// 对付金额
			BigDecimal cvtexpectfinalamount = BigDecimal.ZERO;
			// 调整的对应付金额
			BigDecimal cvtreceexpectfinalamount = BigDecimal.ZERO;
			// 已下推数量：销售数量-应退数量
			BigDecimal hasPushQty = saleQty.subtract(mustRetQty);

			// 金额
			BigDecimal cvtamount = goodsEntry.getBigDecimal("amount");
			// 原最终金额
			BigDecimal balamount = goodsEntry.getBigDecimal("balamount");
			// Each field is cut to the share left for the must-return quantity: value minus pushed
			// quantity × value ÷ sale quantity. With sale quantity 10, must-return 4 and balamount
			// 100, hasPushQty is 6 and the result is 100 − 60 = 40.
			BigDecimal cvtbalamount = balamount.subtract(hasPushQty.multiply(balamount).divide(saleQty, amtPrecision,
					RoundingMode.HALF_UP));
			// 实际金额
			BigDecimal realamount = goodsEntry.getBigDecimal("realamount");
			BigDecimal cvtrealamount = realamount.subtract(hasPushQty.multiply(realamount).divide(saleQty, amtPrecision,
					RoundingMode.HALF_UP));
			// 手工折扣
			BigDecimal manualdiscount = goodsEntry.getBigDecimal("manualdiscount");
			BigDecimal cvtmanualdiscount = manualdiscount.subtract(hasPushQty.multiply(manualdiscount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 活动折扣金额
			BigDecimal promotiondiscount = goodsEntry.getBigDecimal("promotiondiscount");
			BigDecimal cvtpromotiondiscount = promotiondiscount.subtract(hasPushQty.multiply(promotiondiscount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 优惠券金额
			BigDecimal coupondiscount = goodsEntry.getBigDecimal("coupondiscount");
			BigDecimal cvtcoupondiscount = coupondiscount.subtract(hasPushQty.multiply(coupondiscount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 积分抵扣金额
			BigDecimal integraldistamount = goodsEntry.getBigDecimal("integraldistamount");
			BigDecimal cvtintegraldistamount = integraldistamount.subtract(hasPushQty.multiply(integraldistamount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 赠品折扣
			BigDecimal giftdiscountamount = goodsEntry.getBigDecimal("giftdiscountamount");
			BigDecimal cvtgiftdiscountamount = giftdiscountamount.subtract(hasPushQty.multiply(giftdiscountamount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 标准折扣
			BigDecimal stddiscountamount = goodsEntry.getBigDecimal("stddiscountamount");
			BigDecimal cvtstddiscountamount = stddiscountamount.subtract(hasPushQty.multiply(stddiscountamount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 不计收入折扣
			BigDecimal notincomedisamount = goodsEntry.getBigDecimal("notincomedisamount");
			BigDecimal cvtnotincomedisamount = notincomedisamount.subtract(hasPushQty.multiply(notincomedisamount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 票折金额
			BigDecimal ticketshareamount = goodsEntry.getBigDecimal("ticketshareamount");
			BigDecimal cvtticketshareamount = ticketshareamount.subtract(hasPushQty.multiply(ticketshareamount)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 定金
			BigDecimal deposit = goodsEntry.getBigDecimal("deposit");
			// Deposit follows the same proration and replaces the zero start value.
			cvtdepositamount = deposit.subtract(hasPushQty.multiply(deposit)
					.divide(saleQty, amtPrecision, RoundingMode.HALF_UP));
			// 尾款
			BigDecimal finalpayment = goodsEntry.getBigDecimal("finalpayment");
			// 已收尾款
			BigDecimal receivedfinalpayment = goodsEntry.getBigDecimal("receivedfinalpayment");
			// 未收尾款
			BigDecimal norecefinalamount = goodsEntry.getBigDecimal("norecefinalamount");
			// 对付尾款
			BigDecimal expectfinalamount = goodsEntry.getBigDecimal("expectfinalamount");
			// 调整的对付尾款
			BigDecimal adexpectfinalamount = goodsEntry.getBigDecimal("adexpectfinalamount");
			// 调整的退对付尾款
			BigDecimal refundexpectfinalamount = goodsEntry
					.getBigDecimal("refundexpectfinalamount");
			// 实对付尾款：对付尾款-调整的对付尾款+调整的退对付尾款
			cvtexpectfinalamount = expectfinalamount.subtract(adexpectfinalamount).add(refundexpectfinalamount);
			// 已对付尾款
			BigDecimal receexpectfinalamount = goodsEntry.getBigDecimal("receexpectfinalamount");
			// 调整的对付尾款
			adexpectfinalamount = goodsEntry.getBigDecimal("adexpectfinalamount");
			// 调整的退已对付尾款
			BigDecimal adrefundbookfinalamount = goodsEntry
					.getBigDecimal("adrefundbookfinalamount");
			// 实已对付尾款：已对付尾款-调整的对付尾款+调整的退已对付尾款
			cvtreceexpectfinalamount = receexpectfinalamount.subtract(adexpectfinalamount)
					.add(adrefundbookfinalamount);
			// 转换数量不等于负的销售数量时，按比例重算金额
			if (!(saleQty.compareTo(cvtQty.negate()) == 0)) {
				// 重算金额
				BigDecimal retQtySrcSaleQtyRatio = cvtQty.divide(saleQty, 8, RoundingMode.HALF_UP);
				// The line amount skips the must-return proration and is scaled against the whole
				// sale quantity: with cvtQty −2 and saleQty 10 the ratio is −0.2, so 250 becomes
				// −50.00. When cvtQty equals −saleQty, this is skipped and cvtamount keeps the
				// stored amount.
				cvtamount = retQtySrcSaleQtyRatio.multiply(cvtamount).setScale(amtPrecision, RoundingMode.HALF_UP);
			}
			// 转换数量不等于负的应退数量时，按比例重算各金额
			BigDecimal cvtnoreceexpectfinalamount = goodsEntry.getBigDecimal("expectfinalamount");
			// When cvtQty equals −mustRetQty, every field keeps its prorated value from above, and
			// noreceexpectfinalamount is not put in the map.
			if (!(mustRetQty.compareTo(cvtQty.negate()) == 0)) {
				// 重算
				BigDecimal retQtyMustRetQtyRatio = cvtQty.divide(mustRetQty, 8, RoundingMode.HALF_UP);
				// With cvtQty −2 and mustRetQty 4 the ratio is −0.5, so the prorated balamount of
				// 40 becomes −20.00; each field below uses the same ratio and precision.
				cvtbalamount = retQtyMustRetQtyRatio.multiply(cvtbalamount).setScale(amtPrecision, RoundingMode.HALF_UP);
				cvtrealamount = retQtyMustRetQtyRatio.multiply(cvtrealamount).setScale(amtPrecision, RoundingMode.HALF_UP);
				cvtmanualdiscount = retQtyMustRetQtyRatio.multiply(cvtmanualdiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
				cvtpromotiondiscount = retQtyMustRetQtyRatio.multiply(cvtpromotiondiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
				cvtcoupondiscount = retQtyMustRetQtyRatio.multiply(cvtcoupondiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
				cvtintegraldistamount = retQtyMustRetQtyRatio.multiply(cvtintegraldistamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtgiftdiscountamount = retQtyMustRetQtyRatio.multiply(cvtgiftdiscountamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtstddiscountamount = retQtyMustRetQtyRatio.multiply(cvtstddiscountamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtnotincomedisamount = retQtyMustRetQtyRatio.multiply(cvtnotincomedisamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtticketshareamount = retQtyMustRetQtyRatio.multiply(cvtticketshareamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtdepositamount = retQtyMustRetQtyRatio.multiply(cvtdepositamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				// The expected final amount was adjusted but not prorated above, so this ratio is
				// the only scaling it gets.
				cvtexpectfinalamount = retQtyMustRetQtyRatio.multiply(cvtexpectfinalamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				// Starts from the raw expectfinalamount, without the adjustments applied to
				// cvtexpectfinalamount.
				cvtnoreceexpectfinalamount = retQtyMustRetQtyRatio.multiply(cvtnoreceexpectfinalamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				cvtreceexpectfinalamount = retQtyMustRetQtyRatio.multiply(cvtreceexpectfinalamount).setScale(amtPrecision,RoundingMode.HALF_UP);
				// This key is present only when the ratio was applied.
				amountResult.put("noreceexpectfinalamount", cvtnoreceexpectfinalamount);
			}
			// 折扣率 = 最终金额 ÷ 金额 × 100
			BigDecimal discountrate = new BigDecimal(100);
			if (cvtamount.compareTo(BigDecimal.ZERO) != 0) {
				// Scaled final amount over scaled amount, kept to two decimals: −20 over −50 gives
				// 40.00. A zero amount leaves the default of 100.
				discountrate = cvtbalamount.multiply(new BigDecimal(100)).divide(cvtamount, 2, RoundingMode.HALF_UP);
			}
			// 定金比例 = 定金 ÷（最终金额 - 手工折扣）× 100
			BigDecimal depositscale = BigDecimal.ZERO;
			// The deposit ratio's denominator is the final amount less the manual discount.
			BigDecimal mustCvtBalamount = cvtbalamount.subtract(cvtmanualdiscount);
			// A zero denominator leaves depositscale at zero instead of dividing.
			if (mustCvtBalamount.compareTo(BigDecimal.ZERO) != 0) {
				depositscale = cvtdepositamount.multiply(new BigDecimal(100)).divide(mustCvtBalamount, 2,
						RoundingMode.HALF_UP);
			}
			// 所有分摊折扣 = 手工折扣十活动折扣十优惠券金额十积分抵扣金额+赠品折扣
			BigDecimal cvtsumsharediscount = cvtmanualdiscount.add(cvtpromotiondiscount).add(cvtcoupondiscount)
					.add(cvtintegraldistamount).add(cvtgiftdiscountamount);
			// 所有折扣 = 标准折扣+不计收入折扣+活动折扣
			BigDecimal cvtsumdiscountamount = cvtstddiscountamount.add(cvtnotincomedisamount).add(cvtpromotiondiscount);
			// 需收尾款金额 = 最终金额-手工折扣-定金-实已对付尾款-未收尾款
			BigDecimal cvtlinereceivableamount = cvtbalamount.subtract(cvtmanualdiscount).subtract(cvtdepositamount)
					.subtract(cvtreceexpectfinalamount).subtract(norecefinalamount);
			// Most keys reuse the field names read from the goods entry; the derived totals and
			// rates have their own keys.
			amountResult.put("amount", cvtamount);
			amountResult.put("balamount", cvtbalamount);
			amountResult.put("realamount", cvtrealamount);
			amountResult.put("manualdiscount", cvtmanualdiscount);
			amountResult.put("promotiondiscount", cvtpromotiondiscount);
			amountResult.put("coupondiscount", cvtcoupondiscount);
			amountResult.put("integraldistamount", cvtintegraldistamount);
			amountResult.put("giftdiscountamount", cvtgiftdiscountamount);
			amountResult.put("stddiscountamount", cvtstddiscountamount);
			amountResult.put("notincomedisamount", cvtnotincomedisamount);
			amountResult.put("ticketshareamount", cvtticketshareamount);
			amountResult.put("deposit", cvtdepositamount);
			amountResult.put("sumsharediscount", cvtsumsharediscount);
			amountResult.put("sumdiscountamount", cvtsumdiscountamount);
			amountResult.put("expectfinalamount", cvtexpectfinalamount);
			amountResult.put("receexpectfinalamount", cvtreceexpectfinalamount);
			// The final payment, received final payment and unreceived final amount are passed
			// through as stored, unscaled.
			amountResult.put("finalpayment", finalpayment);
			amountResult.put("receivedfinalpayment", receivedfinalpayment);
			amountResult.put("norecefinalamount", norecefinalamount);
			// The receivable is built from scaled values but subtracts the unscaled
			// norecefinalamount.
			amountResult.put("linereceivableamount", cvtlinereceivableamount);
			// Both rates are percentages with two decimals.
			amountResult.put("discountrate", discountrate);
			amountResult.put("depositscale", depositscale);
			return amountResult;
		}
		// Lines that are not pre-orders, or whose sale or must-return quantity is zero, return the
		// empty map.
		return amountResult;
	}
}
