package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售单辅助类
 * 
 */
@SdkDeprecated
public class SaleOrderHelper {

	/**
	 * Shares integralValue, converted at the pay-to-target rate, over the goods rows listed in
	 * goodsSeq (comma-separated seq values). Shares are negative and are added to
	 * adretintegraldistamount and sumsharediscount. Rows are matched by seq, and a seq with no row
	 * takes no share.
	 */
	public static void updateRetIntegralDiscountAmount(DynamicObject iniSaleOrder, long payCurrencyId,
			long targetCurrencyId, BigDecimal integralValue, String goodsSeq) {
		DynamicObjectCollection iniGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,
				"goodsentryentity");
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		// 汇率无效时按 1 计算
		BigDecimal exchangeRate = CommonUtils.getCurrencyRate(payCurrencyId, targetCurrencyId);
		if (exchangeRate.compareTo(BigDecimal.ZERO) <= 0)
			exchangeRate = BigDecimal.ONE;
		BigDecimal costAmount = integralValue.multiply(exchangeRate);
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, iniGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = iniGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newRetIntegralDistAmount;
				if (i == lstGoodsSeq.size() - 1) {
					// The last listed row takes the remainder so that the row shares add up
					// exactly to costAmount despite rounding. sumShareAmount holds negative
					// shares, so with costAmount 100 and a first share of -30.00 this gives -(100
					// + -30) = -70.
					newRetIntegralDistAmount = BigDecimal.ZERO.subtract(costAmount.add(sumShareAmount));
				} else {
					newRetIntegralDistAmount = BigDecimal.ZERO.subtract(
							balAmount.multiply(costAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP));
					sumShareAmount = sumShareAmount.add(newRetIntegralDistAmount);
				}

				BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
				BigDecimal retIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,
						"adretintegraldistamount");
				BigDecimal iniRetIntegralDistAmount = retIntegralDistAmount.add(newRetIntegralDistAmount);
				// 抵现金额不能大于积分分摊金额
				if (integralDistAmount.compareTo(iniRetIntegralDistAmount.abs()) >= 0) {
					doGoodsEntry.set("adretintegraldistamount", iniRetIntegralDistAmount);
					BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newRetIntegralDistAmount));
				}
			}
		}
	}

	/**
	 * 更新现金抵用券退货金额
	 */
	private static void updateRetTicketDiscountAmount(DynamicObject iniSaleOrder, BigDecimal ticketAmount,
			String goodsSeq) {
		DynamicObjectCollection iniGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,
				"goodsentryentity");
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, iniGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = iniGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newRetCouponDiscount;
				if (i == lstGoodsSeq.size() - 1) {
					// The last listed row takes the remainder. sumShareAmount is negative, so
					// -(ticketAmount + sumShareAmount) is minus the part not yet shared.
					newRetCouponDiscount = BigDecimal.ZERO.subtract(ticketAmount.add(sumShareAmount));
				} else {
					newRetCouponDiscount = BigDecimal.ZERO
							.subtract(balAmount.multiply(ticketAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP));
					sumShareAmount = sumShareAmount.add(newRetCouponDiscount);
				}
				BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
				BigDecimal retRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,
						"adretcoupondiscamount");
				BigDecimal iniRetCouponDiscAmount = retRetCouponDiscAmount.add(newRetCouponDiscount);
				// 抵现金额不能大于券分摊金额
				if (couponDiscount.compareTo(iniRetCouponDiscAmount.abs()) >= 0) {
					doGoodsEntry.set("adretcoupondiscamount", iniRetCouponDiscAmount);
					BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newRetCouponDiscount));
				}
			}
		}
	}

	/**
	 * Runs only for return and change bills and only under the recycle or fixed-rules cash-coupon
	 * return mode. It syncs return modes back to initSaleOrder, then resets matching SEND tickets
	 * to NO_MAKE with no vipid and saves them in one update.
	 */
	public static void updateSendTicketStatus(String entityId, DynamicObject saleReturn, DynamicObject initSaleOrder,
			List<DynamicObject> updateBills, List<DynamicObject> lstSendTicket,
			List<DynamicObject> lstPromotionTicket) {
		if (!StringUtils.equals(entityId, BillTypeEnum.RETURN.getEntityId())
				&& !StringUtils.equals(entityId, BillTypeEnum.CHANGE.getEntityId()))
			return;
		if (initSaleOrder != null && !CollectionUtils.isEmpty(updateBills)) {
			long orgId = DynamicObjectUtils.getPkValue(saleReturn, "bizorgid");
			long branchId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
			String cashCoupOnReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");
			if (!StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.RecycleTicket.getValue())
					&& !StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.FixedRules.getValue()))
				return;
			DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
			if (CollectionUtils.isEmpty(iniGoodsEntryCollection))
				return;
			DynamicObjectCollection docGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(saleReturn,
					"goodsentryentity");
			if (CollectionUtils.isEmpty(docGoodsEntryCollection))
				return;
			List<Long> lstGiftBillId = new ArrayList<Long>(0);
			List<Long> lstTicketTypeId = new ArrayList<Long>(0);
			Map<Integer, Object> seqSyncRetTypeValue = new HashMap<Integer, Object>(0);
			Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<Integer, Object>(0);
			BigDecimal ticketQty = checkSendEntry(initSaleOrder, saleReturn, "ticketsendentity",
					"ticketexebillid", "tickettype", "coupontype", "qty", "goodsseq", "ticketrettype", lstGiftBillId,
					seqSyncRetTypeValue, seqPromoteSyncRetTypeValue, lstTicketTypeId, lstSendTicket,
					lstPromotionTicket);
			// Without gift bills or ticket types, nothing is written back and no ticket is
			// touched.
			if (CollectionUtils.isEmpty(lstGiftBillId) || CollectionUtils.isEmpty(lstTicketTypeId)) {
				return;
			}
			// 同步促销配置单退货模式
			for (DynamicObject doRetGoodsEntry : docGoodsEntryCollection) {
				DynamicObjectCollection docPromoteEntry = DynamicObjectUtils
						.getDynamicObjectCollection(doRetGoodsEntry, "salesorderpromote");
				if (CollectionUtils.isEmpty(docPromoteEntry))
					continue;
				if (seqPromoteSyncRetTypeValue.size() > 0) {
					SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue,
							"salesorderpromote", "promoterettype", true, doRetGoodsEntry, true);
				}
			}
			// 同步发券单退货模式
			SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "ticketsendentity",
					"ticketrettype", true, null, false);

			// 查询(优惠券/代金券)
			QFilter qFilter = new QFilter("giftbillid", "in", lstGiftBillId.toArray());
			qFilter.and("tickettypeid", "in", lstTicketTypeId.toArray());
			qFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
			// The query returns only ids; the entity type is needed to load full ticket objects
			// that can be changed and saved.
			DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("ocdbd_ticketinfo");
			DynamicObjectCollection docTicket = QueryServiceHelper.query("ocdbd_ticketinfo", "id", qFilter.toArray());
			if (docTicket == null || docTicket.size() == 0)
				return;
			List<Object> lstIds = new ArrayList<Object>(0);
			for (DynamicObject dynamicObject : docTicket) {
				Object ticketId = DynamicObjectUtils.get(dynamicObject, "id");
				lstIds.add(ticketId);
			}
			if (lstIds.size() > 0) {
				// 获取已发放的券
				DynamicObject[] tickets = BusinessDataServiceHelper.load(lstIds.toArray(), type);
				if (tickets == null || tickets.length == 0)
					return;

				List<DynamicObject> lstTicket = Arrays.asList(tickets);
				List<DynamicObject> lstUpdateTicket = new ArrayList<DynamicObject>(0);
				// 已退货的卡券
				if (!CollectionUtils.isEmpty(lstSendTicket)) {
					for (DynamicObject sendTicket : lstSendTicket) {
						// ticketQty, returned by checkSendEntry, caps how many tickets this call
						// recycles across both loops; each recycled ticket takes one from it.
						if (ticketQty.compareTo(BigDecimal.ZERO) == 0)
							break;
						long ticketTypeId = DynamicObjectUtils.getPkValue(sendTicket, "tickettype");
						int qty = DynamicObjectUtils.getInt(sendTicket, "qty");
						if (qty == 0) {
							break;
						}
						for (int i = 0; i < qty; i++) {
							// 选择退货回收的票券
							DynamicObject ticket = lstTicket.stream().filter(x -> DynamicObjectUtils
									.getPkValue(x, "tickettypeid") == ticketTypeId
									&& StringUtils.equals(DynamicObjectUtils.getString(x, "ticketstatus"),
											TicketStatusEnum.SEND.getName()))
									.findFirst().orElse(null);
							if (ticket != null) {
								// Setting the status away from SEND takes this ticket out of the
								// filter above, so the next pass picks a different ticket and the
								// same one is never added to lstUpdateTicket twice.
								ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
								ticket.set("vipid", null);
								ticketQty = ticketQty.subtract(BigDecimal.ONE);
								lstUpdateTicket.add(ticket);
							}
						}
					}
				}
				// 促销赠券退货票券回收
				if (!CollectionUtils.isEmpty(lstPromotionTicket)) {
					for (DynamicObject sendTicket : lstPromotionTicket) {
						if (ticketQty.compareTo(BigDecimal.ZERO) == 0)
							break;
						int qty = DynamicObjectUtils.getInt(sendTicket, "promotsaleqty");
						for (int i = 0; i < qty; i++) {
							long ticketTypeId = DynamicObjectUtils.getPkValue(sendTicket, "coupontype");
							// Only tickets of this coupon type still in SEND status qualify, so a
							// ticket already recycled in the loop above cannot be taken again.
							DynamicObject ticket = lstTicket.stream().filter(x -> DynamicObjectUtils
									.getPkValue(x, "tickettypeid") == ticketTypeId
									&& StringUtils.equals(DynamicObjectUtils.getString(x, "ticketstatus"),
											TicketStatusEnum.SEND.getName()))
									.findFirst().orElse(null);
							if (ticket != null) {
								ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
								ticket.set("vipid", null);
								ticketQty = ticketQty.subtract(BigDecimal.ONE);
								lstUpdateTicket.add(ticket);
							}
						}
					}
				}
				if (!CollectionUtils.isEmpty(lstUpdateTicket)) {
					SaveServiceHelper.update(lstUpdateTicket.toArray(new DynamicObject[0]));
				}
			}
		}
	}

	/**
	 * 计算券分摊金额
	 */
	public static void shareTicketSendAmount(DynamicObject saleOrder) {
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		if (billTypeId == BillTypeEnum.CHANGE.getId())
			return;
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder,
				"goodsentryentity");
		if (ObjectUtils.isEmpty(docGoodsEntry))
			return;
		// Coupon discount is cleared and the line amounts recalculated before sharing, because
		// updateTicketDiscountAmount adds onto the current coupondiscount and repeated runs would
		// otherwise pile up.
		for (DynamicObject goodsEntry : docGoodsEntry) {
			String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
			// Rows with saleoption "0" or no coupon discount keep their amounts.
			if (StringUtils.equals(saleOption, "0")
					|| goodsEntry.getBigDecimal("coupondiscount").compareTo(BigDecimal.ZERO) == 0)
				continue;
			// 券折扣清零后重算行金额
			Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(goodsEntry,
					"coupondiscount", BigDecimal.ZERO, false);
			SaleAmountHelper.setData(result, goodsEntry);
		}

		// 赠券金额分摊
		DynamicObjectCollection docTicketSendEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder,
				"ticketsendentity");
		if (!CollectionUtils.isEmpty(docTicketSendEntry)) {
			for (DynamicObject doTicketSendEntry : docTicketSendEntry) {
				// 销售换货单中取消选中的不作考虑
				if (StringUtils.equals(DynamicObjectUtils.getString(doTicketSendEntry, "ticketsaleoption"), "0")
						&& billTypeId == BillTypeEnum.CHANGE.getId())
					continue;
				// 未选中发券的不参与计算
				boolean bIsExecute = DynamicObjectUtil.getBoolean(doTicketSendEntry, "tisexecute");
				if (!bIsExecute) {
					continue;
				}
				DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(doTicketSendEntry, "tickettype");
				if (ObjectUtils.isEmpty(doTicketType))
					continue;
				String usageMode = doTicketType.getString("usagemode");
				// 抵用
				if (!StringUtils.equals(usageMode, "0"))
					continue;
				BigDecimal qty = DynamicObjectUtil.getBigDecimal(doTicketSendEntry, "qty");
				BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(doTicketType, "ticketvalue");
				// The discount is face value times quantity, so 3 tickets of 20 share 60.
				ticketValue = ticketValue.multiply(qty);
				String goodsSeq = DynamicObjectUtil.getString(doTicketSendEntry, "goodsseq");
				// 重新计算商品行金额
				updateTicketDiscountAmount(docGoodsEntry, ticketValue, goodsSeq);
			}
		}

		List<DynamicObject> lstSubPromoteEntry = new ArrayList<DynamicObject>(0);
		// 促销赠券金额分摊
		for (DynamicObject entry : docGoodsEntry) {
			DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry,
					"salesorderpromote");
			if (CollectionUtils.isEmpty(docSubPromoteEntry))
				continue;
			for (DynamicObject subPromoteEntry : docSubPromoteEntry) {
				DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "coupontype");
				boolean bIsExecute = DynamicObjectUtil.getBoolean(subPromoteEntry, "isgift");
				// 已选中操作的并且是赠券的
				if (!bIsExecute || ObjectUtils.isEmpty(doTicketType)) {
					continue;
				}
				String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
				// 抵用
				if (!StringUtils.equals(usageMode, "0"))
					continue;

				// 促销编号+执行商品行
				long promoteId = DynamicObjectUtils.getLong(subPromoteEntry, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
				long couponTypeId = DynamicObjectUtils.getPkValue(subPromoteEntry, "coupontype");
				// The same promotion, executing row list and coupon type can recur under several
				// goods rows, so only the first is distributed; otherwise its ticket value would
				// be shared once per row.
				if (lstSubPromoteEntry.stream()
						.noneMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId
								&& StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)) {
					lstSubPromoteEntry.add(subPromoteEntry);
					// promoteticketvalue is shared as is, with no quantity factor.
					BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteticketvalue");
					String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
					// 重新计算商品行金额
					updateTicketDiscountAmount(docGoodsEntry, ticketValue, goodsSeq);
				}
			}
		}
	}

	/**
	 * 重新计算商品行金额
	 */
	private static void updateTicketDiscountAmount(DynamicObjectCollection docGoodsEntry, BigDecimal ticketAmount,
			String goodsSeq) {
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		// 计算可算优惠的商品总金额
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newCouponDiscount;
				if (i == lstGoodsSeq.size() - 1) {
					// The last listed row gets ticketAmount minus what is already shared. With
					// goodsAmount 30 and rows of balamount 10 and 20, a 50 ticket gives 16.67,
					// then 50 - 16.67 = 33.33.
					newCouponDiscount = ticketAmount.subtract(sumShareAmount);
				} else {
					// A zero goodsAmount makes this division throw ArithmeticException whenever
					// more than one seq is listed; a single seq skips the division.
					newCouponDiscount = balAmount.multiply(ticketAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP);
					sumShareAmount = sumShareAmount.add(newCouponDiscount);
				}
				BigDecimal adCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
				doGoodsEntry.set("coupondiscount", adCouponDiscount.add(newCouponDiscount));
				BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
				doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newCouponDiscount));
			}
		}
	}
}
