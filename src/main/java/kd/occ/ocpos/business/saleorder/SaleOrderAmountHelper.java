/*
 * Recalculates the money fields on sale order goods rows. getRecalculateLineAmountMap is the core
 * step: given a row, the field being edited and its new value, it rederives the dependent amounts
 * and returns them in a map keyed by field name, without writing to the row. Callers write that
 * map back through SaleAmountHelper.setData. The order-level recalculation first spreads the
 * available prestore across rows as deposit, then clears and re-spreads each used ticket's
 * discount, then passes the order to promotion, ticket-send, point-send and gift sharing. Each
 * step reads row fields such as balamount and linereceivableamount that the previous step wrote,
 * so the call order matters.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 商品行金额计算
 */
public class SaleOrderAmountHelper {

	/**
	 * 计算商品行非预存是否改写预存金额
	 * 
	 * @param saleOrder
	 */
	@SdkDeprecated
	public static void recalculateShareAmount(DynamicObject saleOrder) {
		// The bill type comes from the basebilltype reference; change and return bills leave every
		// row amount untouched.
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		// 换货单和退货单不计算
		if (billTypeId == BillTypeEnum.CHANGE.getId() || billTypeId == BillTypeEnum.RETURN.getId()) {
			return;
		}

		// 商品行付款金额分摊（计算是否为预存）
		shareAllLinePreAmount(saleOrder);
		// Deposit sharing has already run by this point, so a confirmed borrow-to-sale bill keeps
		// its recalculated deposits but gets no ticket, promotion or gift sharing.
		boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
		// 借转销单且为确认消耗单时，只计算商品行的预存分摊金额，不进行下面的优惠分摊
		if (billTypeId == BillTypeEnum.CVTSALE.getId() && !isNotConfirm) {
			return;
		}

		// 商品行使用券金额分摊
		shareAllLineUseTicketAmount(saleOrder);

		// 根据促销信息处理商品行优惠金额
		SaleorderPromotionHelper.executePromotionCalcRule(saleOrder);

		// 重新计算券、赠送券行分摊金额
		SaleOrderHelper.shareTicketSendAmount(saleOrder);

		// 重新计算积分、赠送积分行分摊金额
		SaleOrderHelper.sharePointSendAmount(saleOrder);

		// 重新计算赠品分摊金额
		SaleOrderHelper.reCalcGiftShareAmount(saleOrder);

	}

	/**
	 * 重新计算商品行的金额
	 * 
	 * @param goodsEntry           商品行
	 * @param fieldName            当前修改字段
	 * @param newValue             当前修改字段的新增值
	 * @param isClearShareAmount   是否重置为基础销售金额
	 */
	@SdkDeprecated
	public static Map<String, BigDecimal> getRecalculateLineAmountMap(DynamicObject goodsEntry, String fieldName,
			BigDecimal newValue, boolean isClearShareAmount) {
		// Capacity 16 is only a sizing hint; the map ends up with about two dozen keys, or one
		// more when saleqty is edited.
		Map<String, BigDecimal> amountResult = new HashMap<>(16);
		boolean isPresent = goodsEntry.getBoolean("ispresent");
		// Gift rows get an empty map, so a caller applying the result changes nothing on them.
		if (isPresent) {
			return amountResult;
		}

		// 百分数
		BigDecimal oneHundred = new BigDecimal(100);
		// 折扣额、优惠券优惠额等重置为0
		if (isClearShareAmount) {
			goodsEntry.set("ticketshareamount", BigDecimal.ZERO);
			// The notconfirm flag is read from the parent order, not the row; deposit is only
			// cleared for non-confirm orders.
			boolean isNotConfirm = DynamicObjectUtils.getBoolean(goodsEntry.getParent(), "notconfirm");
			if (isNotConfirm) {
				// 本次适用预存
				goodsEntry.set("deposit", BigDecimal.ZERO);
			}
		}

		// 是否预订品
		boolean isBook = goodsEntry.getBoolean("isbook");
		// 手工优惠金额
		BigDecimal manualdiscount = goodsEntry.getBigDecimal("manualdiscount");
		// 促销优惠金额
		BigDecimal promotiondiscount = goodsEntry.getBigDecimal("promotiondiscount");
		// 优惠券优惠金额
		BigDecimal coupondiscount = goodsEntry.getBigDecimal("coupondiscount");
		// 积分抵现金额
		BigDecimal integraldistamount = goodsEntry.getBigDecimal("integraldistamount");
		// 赠品折扣金额
		BigDecimal giftdiscountamount = goodsEntry.getBigDecimal("giftdiscountamount");
		// 商品行标准优惠金额
		BigDecimal stddiscountamount = goodsEntry.getBigDecimal("stddiscountamount");
		// 非收入折扣金额
		BigDecimal notincomedisamount = goodsEntry.getBigDecimal("notincomedisamount");
		// 优惠券优惠金额（券分摊）
		BigDecimal ticketshareamount = goodsEntry.getBigDecimal("ticketshareamount");
		// 零售单价
		BigDecimal retailPrice = goodsEntry.getBigDecimal("retailprice");
		// 页面成交单价
		BigDecimal discountprice = goodsEntry.getBigDecimal("discountprice");
		// 零售金额
		BigDecimal amount = goodsEntry.getBigDecimal("amount");
		// 应收金额
		BigDecimal balamount = goodsEntry.getBigDecimal("balamount");
		// 折扣率
		BigDecimal discountrate = goodsEntry.getBigDecimal("discountrate");
		// 应预订尾款
		BigDecimal finalpayment = goodsEntry.getBigDecimal("finalpayment");
		// 预定尾款(已收款)
		BigDecimal receivedfinalpayment = goodsEntry.getBigDecimal("receivedfinalpayment");
		// 预定尾款(未收款)
		BigDecimal norecefinalamount = goodsEntry.getBigDecimal("norecefinalamount");
		// 应交尾款
		BigDecimal expectfinalamount = goodsEntry.getBigDecimal("expectfinalamount");
		// 应交尾款(已收款)
		BigDecimal receexpectfinalamount = goodsEntry.getBigDecimal("receexpectfinalamount");
		// 应交尾款(未收款)
		BigDecimal noreceexpectfinalamount = goodsEntry.getBigDecimal("noreceexpectfinalamount");
		// 定金金额
		BigDecimal deposit = goodsEntry.getBigDecimal("deposit");
		// 定金比例
		BigDecimal depositscale = BigDecimal.ZERO;
		// 尾款比例
		BigDecimal finalpaymentscale = BigDecimal.ZERO;
		// 待分摊金额=应收金额-手工优惠金额
		BigDecimal mustBalamount = BigDecimal.ZERO;

		// 销售数量
		BigDecimal saleQty = goodsEntry.getBigDecimal("saleqty");
		// Unless amount itself is being edited, the retail amount is always rederived, e.g.
		// retailprice 12.345 × saleqty 3 = 37.035, rounded to 37.04.
		if (!fieldName.equalsIgnoreCase("amount")) {
			// 零售金额=零售单价*销售数量
			amount = retailPrice.multiply(saleQty).setScale(2, RoundingMode.HALF_UP);
		}

		// 根据当前修改字段重新计算相关金额
		switch (fieldName) {
		// In every branch below, newValue replaces the local copy of the edited field, and the
		// rows derived from it are recomputed from the other stored values.
		case "saleqty":
			saleQty = newValue;
			// 应收金额= 零售金额 - 标准优惠金额 -非收入折扣金额 -优惠券优惠金额 -促销优惠金额
			balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);

			// 可退数量=销售数量
			amountResult.put("mustretqty", saleQty);
			break;
		// Editing the deal price drives balamount, and the standard discount absorbs the
		// difference: amount 100, price 9 × qty 10 = 90, with no other discounts gives
		// stddiscountamount 10.
		case "discountprice":
			discountprice = newValue;
			// 应收金额= 成交单价 * 销售数量
			balamount = discountprice.multiply(saleQty).setScale(2, RoundingMode.HALF_UP);
			// 标准优惠金额=零售金额 - 应收金额 - 非收入优惠金额 -优惠券优惠金额-促销优惠金额
			stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "stddiscountamount":
			stddiscountamount = newValue;
			// 应收金额=零售金额 - 标准优惠金额 -非收入优惠金额 - 优惠劵优惠金额 -促销优惠金额
			balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "notincomedisamount":
			// 非收入优惠金额
			notincomedisamount = newValue;
			// 应收金额=零售金额 - 标准优惠金额 -非收入优惠金额 -优惠劵优惠金额 -促销优惠金额
			balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "discountrate":
			// For example, amount 200 at rate 85 gives balamount 200 × 85 / 100 = 170.00, and then
			// stddiscountamount becomes 30 when the other discounts are zero.
			discountrate = newValue;
			// 应收金额=零售金额 * 折扣率 / 100
			balamount = amount.multiply(discountrate).divide(oneHundred, 2, RoundingMode.HALF_UP);
			// 标准优惠金额 = 零售金额 - 应收金额 - 非收入优惠金额 - 优惠券优惠金额 - 促销优惠金额
			stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "balamount":
			balamount = newValue;
			// 标准优惠金额 = 零售金额 - 应收金额 - 非收入优惠金额 - 优惠券优惠金额 - 促销优惠金额
			stddiscountamount = amount.subtract(balamount).subtract(notincomedisamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "deposit":
			// A direct deposit edit changes no other amount here; the deposit only feeds the
			// ratios and receivable below.
			deposit = newValue;
			break;
		case "depositscale":
			// The deposit is a percentage of balamount minus manualdiscount: (500 − 20) × 10 / 100
			// = 48.00.
			depositscale = newValue;
			// 待分摊金额 = 应收金额-手工优惠金额
			mustBalamount = balamount.subtract(manualdiscount);
			// 本次适用定金=待分摊金额 * 定金比例
			deposit = mustBalamount.multiply(depositscale).divide(oneHundred, 2, RoundingMode.HALF_UP);
			break;
		case "manualdiscount":
			manualdiscount = newValue;
			break;
		case "ticketshareamount":
			// 优惠券优惠金额（券分摊）
			ticketshareamount = newValue;
			// 应收金额=零售金额 - 标准优惠金额 -非收入优惠金额 -优惠劵优惠金额 - 促销优惠金额
			balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount)
					.subtract(promotiondiscount);
			break;
		case "promotiondiscount":
			// 促销优惠金额
			promotiondiscount = newValue;
			// 应收金额=零售金额 - 标准优惠金额 -非收入优惠金额 -优惠劵优惠金额 - 促销优惠金额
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
			// 尾款金额
			finalpayment = newValue;
			// 尾款金额（未收款）=尾款金额- 尾款金额（已收款）
			norecefinalamount = finalpayment.subtract(receivedfinalpayment);
			break;
		case "finalpaymentscale":
			// 尾款比例
			finalpaymentscale = newValue;
			// 尾款金额=（应收金额-手工优惠金额）*尾款比例
			mustBalamount = balamount.subtract(manualdiscount);
			// For example, (300 − 0) × 40 / 100 gives a final payment of 120.00; the unpaid part
			// then subtracts whatever was already received.
			finalpayment = mustBalamount.multiply(finalpaymentscale).divide(oneHundred, 2, RoundingMode.HALF_UP);
			// 尾款金额（未收款）=尾款金额- 尾款金额（已收款）
			norecefinalamount = finalpayment.subtract(receivedfinalpayment);
			break;
		case "expectfinalamount":
			// 应交尾款
			expectfinalamount = newValue;
			// 应交尾款(未收款)=应交尾款- 应交尾款(已收款)
			noreceexpectfinalamount = expectfinalamount.subtract(receexpectfinalamount);
			break;
		default:
			break;
		}
		// 优惠金额总和=手工优惠金额+促销优惠金额+优惠券优惠金额+积分抵现金额+赠品折扣金额
		BigDecimal sumsharediscount = manualdiscount.add(promotiondiscount).add(coupondiscount)
				.add(integraldistamount).add(giftdiscountamount);

		// 折扣金额总和 = 标准优惠金额+非收入折扣金额+促销优惠金额
		BigDecimal sumdiscountamount = stddiscountamount.add(notincomedisamount).add(promotiondiscount);

		// 待分摊金额=应收金额-手工优惠金额
		mustBalamount = balamount.subtract(manualdiscount);
		// For booked goods the row's outstanding receivable is just the deposit, and the expected
		// final amount carries the rest. Other rows zero the expected final amounts and owe
		// balamount less manual discount, deposit and unpaid final payment.
		BigDecimal linereceivableamount = BigDecimal.ZERO;
		if (isBook) {
			// 预订品
			// 应交尾款 = 应收金额 - 手工优惠金额 - 定金金额 - 应交尾款（已收款）
			expectfinalamount = balamount.subtract(manualdiscount).subtract(deposit).subtract(receexpectfinalamount);
			// 应交尾款(未收款)=应交尾款- 应交尾款(已收款)
			noreceexpectfinalamount = expectfinalamount.subtract(receexpectfinalamount);

			linereceivableamount = deposit;
		} else {
			// 非预订品
			if (!fieldName.equalsIgnoreCase("finalpaymentscale")) {
				// 尾款比例 = 尾款金额 * 100 / (待分摊金额 = 应收金额-手工优惠金额)
				if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
					// The ratio is back-derived unless it was the edited field: finalpayment 30
					// over 120 to share gives 25.00; with nothing to share but a non-zero payment,
					// 100 is used.
					finalpaymentscale = finalpayment.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
				} else if (finalpayment.compareTo(BigDecimal.ZERO) != 0) {
					finalpaymentscale = oneHundred;
				}
			}
			expectfinalamount = BigDecimal.ZERO;
			noreceexpectfinalamount = BigDecimal.ZERO;

			// For example, balamount 100, manual 5, deposit 20, unpaid final 10 leaves 65 still
			// receivable on the row.
			linereceivableamount = balamount.subtract(manualdiscount).subtract(deposit).subtract(norecefinalamount);
		}

		// The deal price is kept as entered when it was the edited field; a zero quantity makes
		// the price equal balamount, which avoids division by zero.
		if (!fieldName.equalsIgnoreCase("discountprice")) {
			// 成交单价 = 应收金额 / 销售数量
			if (saleQty.compareTo(BigDecimal.ZERO) != 0) {
				discountprice = balamount.divide(saleQty, 2, RoundingMode.HALF_UP);
			} else {
				discountprice = balamount;
			}
		}
		if (!fieldName.equalsIgnoreCase("depositscale")) {
			// 折扣率 = 应收金额 * 100 / 零售金额
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				// For example, balamount 170 over amount 200 gives a rate of 85.00; a zero amount
				// with a non-zero balamount gives 100.
				discountrate = balamount.multiply(oneHundred).divide(amount, 2, RoundingMode.HALF_UP);
			} else if (balamount.compareTo(BigDecimal.ZERO) != 0) {
				discountrate = oneHundred;
			}
		}

		if (!fieldName.equalsIgnoreCase("depositscale")) {
			// 定金比例 = 本次适用定金 * 100 / (待分摊金额 = 应收金额-手工优惠金额)
			if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
				// For example, deposit 48 over 480 to share gives 10.00; when that share base is
				// zero but a deposit exists, 100 is used.
				depositscale = deposit.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
			} else if (deposit.compareTo(BigDecimal.ZERO) != 0) {
				depositscale = oneHundred;
			}
		}

		// 应收金额
		amountResult.put("balamount", balamount);
		// 实销金额
		amountResult.put("realamount", balamount);
		// realamount and realprice reuse balamount and discountprice, so they always match those
		// two keys in the map.
		amountResult.put("manualdiscount", manualdiscount);
		// 优惠券优惠金额
		amountResult.put("coupondiscount", coupondiscount);
		// 积分抵现金额
		amountResult.put("integraldistamount", integraldistamount);
		// 促销优惠
		amountResult.put("promotiondiscount", promotiondiscount);
		// 标准优惠金额
		amountResult.put("stddiscountamount", stddiscountamount);
		// 非收入优惠金额
		amountResult.put("notincomedisamount", notincomedisamount);
		// 赠品折扣金额
		amountResult.put("giftdiscountamount", giftdiscountamount);
		// 优惠券优惠金额（券分摊）
		amountResult.put("ticketshareamount", ticketshareamount);
		// 优惠金额合计
		amountResult.put("sumsharediscount", sumsharediscount);
		// 折扣金额合计
		amountResult.put("sumdiscountamount", sumdiscountamount);
		// 本次适用定金
		amountResult.put("deposit", deposit);
		// 定金比例
		amountResult.put("depositscale", depositscale);
		// 预定尾款(未收款)
		amountResult.put("norecefinalamount", norecefinalamount);
		// 应交尾款(未收款)
		amountResult.put("noreceexpectfinalamount", noreceexpectfinalamount);
		// 应交尾款
		amountResult.put("expectfinalamount", expectfinalamount);
		// 成交单价
		amountResult.put("discountprice", discountprice);
		// 实际销售价格
		amountResult.put("realprice", discountprice);
		// 折扣率
		amountResult.put("discountrate", discountrate);
		// 零售金额
		amountResult.put("amount", amount);
		// 尾款金额
		amountResult.put("finalpayment", finalpayment);
		// 尾款比例
		amountResult.put("finalpaymentscale", finalpaymentscale);
		// 当前行待收应收
		amountResult.put("linereceivableamount", linereceivableamount);

		return amountResult;
	}

	/**
	 * 商品分录行付款金额分摊：计算非预存金额
	 */
	private static void shareAllLinePreAmount(DynamicObject saleOrder) {
		// 账单剩余预存金额
		BigDecimal billsurpluspreamount = BigDecimal.ZERO;

		// 引入单据ID
		long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");
		// 是否非确认消耗单
		boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
		// Prestore is only shared on non-confirm orders that were created from a source bill.
		if (isNotConfirm && sourceBillId > 0) {
			// 取到商品明细的 goodsEntry 行集合
			DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
			// 遍历商品行，将不为0的定金设置为0
			for (DynamicObject doGoodsEntry : goodsEntryEntity) {
				// First every non-zero deposit is cleared through the same recalculation, so the
				// receivable amounts are rebuilt before the prestore is spread again.
				if (doGoodsEntry.getBigDecimal("deposit").compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				Map<String, BigDecimal> result = getRecalculateLineAmountMap(doGoodsEntry,
						"deposit", BigDecimal.ZERO, false);
				SaleAmountHelper.setData(result, doGoodsEntry);
			}

			// 销售门店
			DynamicObject saleBranch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");
			// 销售门店ID
			long saleBranchId = DynamicObjectUtils.getPkValue(saleBranch);
			// 会员
			DynamicObject member = DynamicObjectUtils.getDynamicObject(saleOrder, "member");
			// 会员ID
			long memberId = DynamicObjectUtils.getPkValue(member);

			// 根据销售门店ID、会员ID、引入单据ID获取当前单据的可用预存金额
			billsurpluspreamount = SaleAmountHelper.getBookPreStoreAmount(saleBranchId, memberId, sourceBillId);
			// The prestore is spread greedily in row order. For example, with 100 available, a row
			// whose net receivable is 60 overshoots by 40, so it is capped at a deposit of 60 and
			// 40 is left. The next row with 70 takes the 40, and later rows get zero.
			BigDecimal deposit;
			// 重置商品行本次适用预存
			for (DynamicObject itemEntry : goodsEntryEntity) {
				// Once the remaining prestore is not positive, the row is still recalculated with
				// a deposit equal to that remainder.
				deposit = billsurpluspreamount;
				// 预存金额计算
				if (billsurpluspreamount.compareTo(BigDecimal.ZERO) > 0) {
					// 应收金额
					BigDecimal balamount = itemEntry.getBigDecimal("balamount");
					// 手工优惠金额
					BigDecimal manualdiscount = itemEntry.getBigDecimal("manualdiscount");
					// 应交尾款(已收款)
					BigDecimal receexpectfinalamount = itemEntry.getBigDecimal("receexpectfinalamount");
					// 预定尾款(未收款)
					BigDecimal norecefinalamount = itemEntry.getBigDecimal("norecefinalamount");
					// 当前行待收应收=应收金额-手工优惠金额-本次适用定金-应交尾款(已收款)-预定尾款(未收款)
					BigDecimal linereceivableamount = balamount.subtract(manualdiscount).subtract(deposit)
							.subtract(receexpectfinalamount).subtract(norecefinalamount);

					// A negative result means the prestore exceeds what the row still owes, so the
					// deposit is cut down to exactly that amount.
					if (linereceivableamount.compareTo(BigDecimal.ZERO) < 0) {
						linereceivableamount = BigDecimal.ZERO;
						deposit = balamount.subtract(manualdiscount).subtract(receexpectfinalamount)
								.subtract(norecefinalamount);
					}
					// Only the amount actually applied to the row is deducted from the remaining
					// prestore.
					billsurpluspreamount = billsurpluspreamount.subtract(deposit);
				}
				// 根据计算得到本次适用定金计算字段
				Map<String, BigDecimal> amountResult = getRecalculateLineAmountMap(itemEntry, "deposit", deposit, false);
				// 设置到商品行
				SaleAmountHelper.setData(amountResult, itemEntry);
			}
		}
	}

	/**
	 * 商品分录行使用券金额分摊
	 */
	public static void shareAllLineUseTicketAmount(DynamicObject saleOrder) {
		// 取到使用券的 useTicketEntry 行集合
		DynamicObjectCollection docUseTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "useticketentity");
		// 取到商品明细的 goodsEntry 行集合
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

		// Without a ticket collection, or with no goods rows, every row's ticket share is left
		// unchanged.
		if (docUseTicketEntry == null || CollectionUtils.isEmpty(docGoodsEntry)) {
			return;
		}
		// 遍历商品行
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			String saleOption = DynamicObjectUtil.getString(doGoodsEntry, "saleoption");
			// Rows whose sale option is "0" are never cleared; other rows with a share are reset
			// to zero so their balamount is restored before the tickets are shared again.
			if (StringUtils.equals(saleOption, "0") || doGoodsEntry.getBigDecimal("ticketshareamount").compareTo(BigDecimal.ZERO)==0) {
				continue;
			}
			// 根据当前值变更字段改写行上数据
			Map<String, BigDecimal> result = getRecalculateLineAmountMap(doGoodsEntry, "ticketshareamount",
					BigDecimal.ZERO, false);
			// Each ticket's utpayamount is zeroed before its sharing, because
			// shareLineUseTicketAmount adds to that value row by row.
			SaleAmountHelper.setData(result, doGoodsEntry);
		}
		// 遍历所有使用券的金额分摊
		for (DynamicObject doUseTicketEntry : docUseTicketEntry) {
			// 实际支付金额
			doUseTicketEntry.set("utpayamount", BigDecimal.ZERO);
			// 商品行使用券金额分摊
			shareLineUseTicketAmount(saleOrder, doUseTicketEntry);
		}
	}

	/**
	 * 商品分录行使用券金额分摊
	 */
	public static void shareLineUseTicketAmount(DynamicObject saleOrder, DynamicObject doUseTicketEntry) {
		// 取到商品明细的 goodsEntry 行集合
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
		// 商品行
		if (CollectionUtils.isEmpty(docGoodsEntry) || doUseTicketEntry == null) {
			return;
		}
		// 券类型
		DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(doUseTicketEntry, "uttickettype");
		// Without a ticket type there is no usage mode, face value or rate, so this ticket shares
		// nothing.
		if (ObjectUtils.isEmpty(doTicketType)) {
			return;
		}
		// 优惠券使用方式
		String usageMode = doTicketType.getString("usagemode");
		// 分摊商品金额，临时计算用。
		BigDecimal goodsDiscountAmount = BigDecimal.ZERO;
		// 面值
		BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(doTicketType, "ticketvalue");
		// 折扣率
		BigDecimal discountRate = DynamicObjectUtil.getBigDecimal(doTicketType, "discountrate");
		// 商品行号
		String goodsSeq = DynamicObjectUtil.getString(doUseTicketEntry, "utgoodsseq");
		// utgoodsseq holds the goods row seq values, separated by commas; their order decides
		// which row takes the rounding remainder and which row mode "2" uses.
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		// 所选商品行应收金额合计，用于优惠金额分摊
		BigDecimal goodsAmount = SaleOrderHelper.getGoodsAmount(lstGoodsSeq, docGoodsEntry);

		// 面值不得超出所选商品应收金额合计
		if (StringUtils.equals(usageMode, "0") && ticketValue.compareTo(goodsAmount) > 0) {
			// In mode "0" the face value is capped at the selected rows' balamount total, which
			// SaleOrderHelper.getGoodsAmount sums.
			ticketValue = goodsAmount;
		}
		// 已经分摊成功的金额
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			String seq = lstGoodsSeq.get(i);
			// 获取当前券行的分摊商品行
			DynamicObject doGoodsEntry = docGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), seq)).findFirst().orElse(null);

			// A seq that matches no goods row is skipped and receives no share.
			if (doGoodsEntry == null) {
				continue;
			}
			// 面值为0时不再分摊；使用方式2只分摊第一行
			if ((StringUtils.equals("0", usageMode) && ticketValue.compareTo(BigDecimal.ZERO) == 0)
					|| (StringUtils.equals("2", usageMode) && i > 0)) {
				// A zero face value in mode "0" stops sharing, and mode "2" stops after list index
				// 0, so only the first listed seq can receive that ticket.
				break;
			}
			// 当前行待收应收
			BigDecimal lineReceivableAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry,
					"linereceivableamount");
			// 预订品
			boolean isBook = doGoodsEntry.getBoolean("isbook");
			// For booked goods the discount base is the unpaid expected final amount instead of
			// the row's receivable.
			if (isBook) {
				// 应交尾款(未收款)
				lineReceivableAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "noreceexpectfinalamount");
			}

			// 单个商品扣减额
			// 成交单价
			BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry,
					"discountprice");
			// 已行优惠券分摊额
			BigDecimal couponDiscount = DynamicObjectUtil.getBigDecimal(doGoodsEntry,
					"ticketshareamount");
			// 已使用优惠券支付额
			BigDecimal payAmount = DynamicObjectUtils.getBigDecimal(doUseTicketEntry, "utpayamount");

			switch (usageMode) {
			case "0": // 面值按应收金额比例分摊
				// 应付金额
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				// 面值 * 应收金额/分摊总金额
				if (i == lstGoodsSeq.size() - 1) {
					// 取出分摊后剩余部分
					goodsDiscountAmount = ticketValue.subtract(sumShareAmount);
				} else {
					// Shares are proportional to balamount: face 50 over total 300 gives a row of
					// 100 the share 16.67. The last listed row takes the remainder (50 − 16.67 =
					// 33.33), so the parts add up exactly to the face value.
					goodsDiscountAmount = balAmount.multiply(ticketValue).divide(goodsAmount, 2,
							RoundingMode.HALF_UP);
					// 累计已经分摊的金额
					sumShareAmount = sumShareAmount.add(goodsDiscountAmount);
				}
				break;
			case "1": // 按折扣率计算优惠额
				// 【当前行待收应收】-【当前行待收应收】*折扣率/100
				goodsDiscountAmount = lineReceivableAmount.subtract(
						lineReceivableAmount.multiply(discountRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
				break;
			case "2": // 按成交单价优惠
				// Mode "2" takes off one unit's deal price, so one unit of the first selected row
				// is free.
				goodsDiscountAmount = balPrice;
				break;
			default:
				break;
			}
			// 优惠券当前实际支付额累计上当前行优惠额
			doUseTicketEntry.set("utpayamount", payAmount.add(goodsDiscountAmount));
			// 获取被重构字段更改后的值
			Map<String, BigDecimal> amountResult = getRecalculateLineAmountMap(doGoodsEntry, "ticketshareamount",
					couponDiscount.add(goodsDiscountAmount), false);
			// 更新商品行信息
			SaleAmountHelper.setData(amountResult, doGoodsEntry);
		}
	}

	/**
	 * 获取行指定商品匹配的总金额
	 */
	public static BigDecimal getGoodsAmount(List<String> lstGoodsSeq, List<DynamicObject> lstGoodsEntry) {
		// Sums balamount over the rows whose seq appears in the list. Seqs with no match add
		// nothing, a seq listed twice is counted twice, and an empty list gives zero.
		BigDecimal goodsAmount = BigDecimal.ZERO;
		for (String seq : lstGoodsSeq) {
			// 获取当前券行的分摊商品行
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), seq)).findFirst().orElse(null);
			if (doGoodsEntry != null) {
				// 应付金额
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				// 汇总金额
				goodsAmount = goodsAmount.add(balAmount);
			}
		}
		return goodsAmount;
	}
}
