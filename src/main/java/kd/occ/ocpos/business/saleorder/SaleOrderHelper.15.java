package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 零售订单工具类 零售订单相关公共方法都放在这里面
 */
@SdkDeprecated
public class SaleOrderHelper
{
	private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

	/**
	 * 校验券判断
	 */
	public static boolean checkTicketStatus(DynamicObject saleOrder, StringBuilder msg)
	{
		//单据不需要确认，直接提交
		boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
		// Orders that need no confirmation pass without any coupon check.
		if (isNotConfirm) {
			return true;
		}

		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
		// Returns without a source order have no original to compare against, so they pass.
		if (StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
			return true;
		}
		long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
		// Without an initial bill the check fails.
		if (initialBillId == 0) {
			return false;
		}
		DynamicObject initSaleOrder = BusinessDataServiceHelper
				.loadSingle(initialBillId, "ocpos_saleorder");

		//优惠券退货模式
		String cashCoupOnReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");
		// Coupons are only checked under the fixed-rules return mode. Other modes pass.
		if (StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.FixedRules.getValue())) {
			//优惠券固定规定，系统检查退货商品明细中是否有送券，对应送券是否已被使用，有则提示禁止退货
			DynamicObjectCollection entryEntities = DynamicObjectUtils
					.getDynamicObjectCollection(saleOrder, "goodsentryentity");
			if (CollectionUtils.isEmpty(entryEntities)) {
				logger.error("\u5546\u54c1\u660e\u7ec6\u4e3a\u7a7a");
				return false;
			}
			// Source bill ids come from the return lines. The loaded bills are only tested for
			// being present.
			Object[] lstId = entryEntities.stream()
					.map(x -> x.getLong("entrysrcbillid")).toArray();
			//查询原单对应明细行
			DynamicObjectType billDt = (DynamicObjectType) ORM.create()
					.getDataEntityType("ocpos_saleorder");
			DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstId, billDt);
			if (srcSaleOrderBills.length == 0) {
				logger.error("\u672a\u83b7\u53d6\u5230\u6e90\u5355\u4fe1\u606f");
				return false;
			}

			//获取优惠券
			List<Long> lstExeBillId = new ArrayList<>(0);
			List<Long> lstTicketTypeId = new ArrayList<>(0);
			BigDecimal ticketQty = checkSendEntry(initSaleOrder, saleOrder, "ticketsendentity",
					"ticketexebillid", "tickettype", "coupontype", "qty",
					"goodsseq", "ticketrettype", lstExeBillId, null, null, lstTicketTypeId,
					null, null);
			// Fails when no unreturned coupon row was found or the summed quantity is zero.
			if (CollectionUtils.isEmpty(lstExeBillId) || CollectionUtils.isEmpty(lstTicketTypeId)
					|| ticketQty.compareTo(BigDecimal.ZERO) == 0) {
				return false;
			}
			// Coupons issued by the collected execution bills, still in SEND status, and of a
			// collected type.
			QFilter qFilter = new QFilter("giftbillid", "in", lstExeBillId.toArray());
			qFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
			qFilter.and("tickettypeid", "in", lstTicketTypeId.toArray());
			DynamicObjectCollection tickets = QueryServiceHelper
					.query("ocdbd_ticketinfo", "id", qFilter.toArray());
			//如果已核销
			if (CollectionUtils.isEmpty(tickets)
					|| CommonUtil.formatObjectToDecimal(tickets.size()).compareTo(ticketQty) < 0) {
				msg.append("\u8d60\u9001\u7684\u4f18\u60e0\u5238\u5df2\u88ab\u6838\u9500\u4f7f\u7528\uff0c\u8bf7\u9009\u62e9\u4f18\u60e0\u5904\u7406\uff01");
			}
			// Passes only while msg stays empty, so text already in msg when the method is called
			// makes it fail.
			return msg.length() <= 0;
		}
		return true;
	}

	/**
	 * 券判断根据明细赠送汇总
	 */
	private static BigDecimal checkSendEntry(DynamicObject initSaleOrder, DynamicObject saleReturn,
			String sendEntityKey, String exeBillIdKey, String sendTypeKey, String promoteSendTypeKey,
			String sendQtyKey, String exeSeqKey, String retTypeKey, List<Long> lstExeBillId,
			Map<Integer, Object> seqSyncRetTypeValue, Map<Integer, Object> seqPromoteSyncRetTypeValue,
			List<Long> lstSendTypeId, List<DynamicObject> lstSend, List<DynamicObject> lstPromote)
	{
		// Returns the total quantity still unreturned across matching send rows and promotion
		// rows. It also fills lstExeBillId and lstSendTypeId without duplicates. When the optional
		// maps and lists are null, as in checkTicketStatus, no row is marked and nothing else is
		// collected.
		BigDecimal sendQty = BigDecimal.ZERO;

		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
		DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
		DynamicObjectCollection docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, sendEntityKey);
		DynamicObjectCollection iniSendEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, sendEntityKey);

		if (CollectionUtils.isEmpty(iniGoodsEntryCollection) || CollectionUtils.isEmpty(entryEntities)) {
			return sendQty;
		}
		List<Integer> lstSendSeq = new ArrayList<>(0);
		List<String> lstPromoteData = new ArrayList<>(0);

		for (DynamicObject doGoodsEntry : entryEntities) {
			//是否赠品行
			boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");
			//赠品行不参与汇总
			if (isPresent) {
				continue;
			}
			String iniSrcSeqStr = DynamicObjectUtils.getString(doGoodsEntry, "inisrcseq");
			// The seq list is split on commas and compared as exact strings against this line's
			// inisrcseq.
			List<DynamicObject> lstSendEntry = iniSendEntryCollection.stream().filter(
					x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, exeSeqKey), ","))
							.contains(iniSrcSeqStr)).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(lstSendEntry)) {
				for (DynamicObject sendEntry : lstSendEntry) {
					long exeBillId = DynamicObjectUtils.getLong(sendEntry, exeBillIdKey);
					int seq = DynamicObjectUtils.getInt(sendEntry, "seq");
					long sendTypeId = DynamicObjectUtils.getPkValue(sendEntry, sendTypeKey);

					if (exeBillId > 0) {
						String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
						// A send row can list several goods seqs, so it can match more than one
						// returned line. For example, a row with goodsseq "1,2" matches return
						// lines with inisrcseq 1 and 2, and lstSendSeq makes sure it is counted
						// once. Rows whose return type is already set are skipped.
						if (!lstSendSeq.contains(seq) && StringUtils.isEmpty(retType)) //根据退货类型判断是否退过
						{
							//送券行汇总
							BigDecimal qty = DynamicObjectUtils.getBigDecimal(sendEntry, sendQtyKey);
							sendQty = sendQty.add(qty);
							lstSendSeq.add(seq);

							//不存在，则新增
							if (!lstSendTypeId.contains(sendTypeId) && sendTypeId > 0) {
								lstSendTypeId.add(sendTypeId);
							}

							//不在则添加
							if (!lstExeBillId.contains(exeBillId)) {
								lstExeBillId.add(exeBillId);
							}
							if (seqSyncRetTypeValue != null) {
								// Marks the row as returned in the map and on the matching row of
								// the return order. Rows are matched by seq.
								seqSyncRetTypeValue.put(DynamicObjectUtils.getInt(sendEntry, "seq"), "R");
								DynamicObject doSendEntry = docSendEntry.stream().filter(
										x -> DynamicObjectUtils.getInt(x, "seq") == seq).findFirst().orElse(null);
								if (doSendEntry != null) {
									doSendEntry.set(retTypeKey, "R");
								}
								if (lstSend != null) {
									lstSend.add(sendEntry);
								}
							}
						}
						// A row already returned on the original is mirrored as "R" onto the
						// return order's row.
						if (StringUtils.equals(retType, "R") && seqSyncRetTypeValue != null) {
							DynamicObject doSendEntry = docSendEntry.stream().filter(
									x -> DynamicObjectUtils.getInt(x, "seq") == seq).findFirst().orElse(null);
							if (doSendEntry != null) {
								doSendEntry.set(retTypeKey, "R");
							}
						}
					}
				}
			}
			//判断商品行促销赠送是否有券
			int iniSrcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
			DynamicObject iniGoodsEntry = iniGoodsEntryCollection.stream().filter(
					x -> DynamicObjectUtils.getInt(x, "seq") == iniSrcSeq).findFirst().orElse(null);
			if (iniGoodsEntry == null) {
				continue;
			}
			DynamicObjectCollection iniPromoteEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(iniGoodsEntry, "salesorderpromote");
			DynamicObjectCollection docPromoteEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
			if (CollectionUtils.isEmpty(iniPromoteEntryCollection)
					|| CollectionUtils.isEmpty(docPromoteEntryCollection)) {
				continue;
			}
			List<DynamicObject> lstPromoteEntry = iniPromoteEntryCollection.stream().filter(
					x -> DynamicObjectUtils.get(x, promoteSendTypeKey) != null).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(lstPromoteEntry)) {
				continue;
			}
			// 1-based position among this line's promotion rows that carry a send type.
			int subSeq = 0;
			//遍历有赠送类型的促销行
			for (DynamicObject promoteEntry : lstPromoteEntry) {
				subSeq++;
				long exeBillId = DynamicObjectUtils.getLong(promoteEntry, "promoteexebillid");
				long sendTypeId = DynamicObjectUtils.getPkValue(promoteEntry, promoteSendTypeKey);
				long promotionId = DynamicObjectUtils.getLong(promoteEntry, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "exegoodsseq");
				// Key that makes each promotion row count once per run. The two long ids are added
				// as numbers before the goods seq string is appended, so equal keys need the same
				// sum and the same goods seq.
				String strPromoteData = promotionId + promotionId + exeGoodsSeq;
				if (exeBillId > 0) {
					String promoteRetType = DynamicObjectUtils.getString(promoteEntry, "promoterettype");
					if (!lstPromoteData.contains(strPromoteData) && StringUtils.isEmpty(promoteRetType)) {
						//送券行汇总
						BigDecimal qty = DynamicObjectUtils.getBigDecimal(promoteEntry, "promotsaleqty");
						sendQty = sendQty.add(qty);
						lstPromoteData.add(strPromoteData);

						//不存在，则新增
						if (!lstSendTypeId.contains(sendTypeId) && sendTypeId > 0) {
							lstSendTypeId.add(sendTypeId);
						}

						//不在则添加
						if (!lstExeBillId.contains(exeBillId)) {
							lstExeBillId.add(exeBillId);
						}
						if (seqPromoteSyncRetTypeValue != null) {
							// The original promotion row is marked even before the return-type
							// check below. It is only marked when the caller passes
							// seqPromoteSyncRetTypeValue.
							promoteEntry.set("promoterettype", "R");
							//判断是否退过
							if (StringUtils.isEmpty(promoteRetType)) {
								// Entries are keyed by the integer sum of the goods seq and
								// subSeq.
								seqPromoteSyncRetTypeValue.put(iniSrcSeq + subSeq, promoteEntry);
								DynamicObject doPromoteEntry = docPromoteEntryCollection.stream().filter(
										x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
												&& StringUtils.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), exeGoodsSeq)
												&& DynamicObjectUtils.getPkValue(x, promoteSendTypeKey) == sendTypeId).findFirst()
										.orElse(null);
								if (doPromoteEntry != null) {
									doPromoteEntry.set("promoterettype", "R");
								}
								if (lstPromote != null) {
									lstPromote.add(promoteEntry);
								}
							}
						}
					}
					if (StringUtils.equals(promoteRetType, "R") && seqPromoteSyncRetTypeValue != null) {
						DynamicObject doPromoteEntry = docPromoteEntryCollection.stream().filter(
								x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId && StringUtils
										.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), exeGoodsSeq)
										&& DynamicObjectUtils.getPkValue(x, promoteSendTypeKey) == sendTypeId).findFirst()
								.orElse(null);
						if (doPromoteEntry != null) {
							doPromoteEntry.set("promoterettype", "R");
						}
					}
				}
			}
		}
		return sendQty;
	}

	/**
	 * 会员积分校验
	 */
	public static boolean checkPointBalance(DynamicObject saleOrder, StringBuilder msg)
	{
		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
		//退货模式判断，如果固定规定
		String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
		// Points are only checked under fixed rules and for returns that have a source order.
		if (StringUtils.equals(pointReturnMode, ReturnModelEnum.FixedRules.getValue())
				&& !StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
			//判断原单的赠送积分是否已经被退货使用，或被售货使用，有则提示需手工处理
			long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");
			long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
			// Both the source id and the initial id are required.
			if (sourceBillId == 0 || initialBillId == 0) {
				logger.error("\u672a\u83b7\u53d6\u5230\u6e90\u5355id");
				return false;
			}
			DynamicObject initSaleOrder = BusinessDataServiceHelper
					.loadSingle(initialBillId, "ocpos_saleorder");

			List<DynamicObject> lstPromote = new ArrayList<>(0);
			Map<Long, Map<Long, BigDecimal>> mapVipPoint = new HashMap<>(0);
			//积分策略模式 判断积分
			DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
			DynamicObjectCollection docSendPoint = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "sendintegralentity");
			DynamicObjectCollection docGoodsEntry = DynamicObjectUtils
					.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
			//没有商品
			if (CollectionUtils.isEmpty(docGoodsEntry)) {
				// An original order with no goods lines passes.
				return true;
			}

			Map<Long, BigDecimal> pointTypeValue = new HashMap<>(0);
			List<DynamicObject> lstVip = new ArrayList<>(0);
			DynamicObject doMember = DynamicObjectUtils.getDynamicObject(initSaleOrder, "member");
			long memberId = DynamicObjectUtils.getPkValue(doMember);
			lstVip.add(doMember);
			for (DynamicObject entryEntity : entryEntities) {
				//是否赠品行
				boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
				if (isPresent) {
					continue;
				}
				String iniSrcSeq = DynamicObjectUtils.getString(entryEntity, "inisrcseq");
				List<DynamicObject> lstSendPoint = docSendPoint.stream().filter(
						x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, "insgoodsseq"), ","))
								.contains(iniSrcSeq)).collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(lstSendPoint)) {
					for (DynamicObject doPointEntry : lstSendPoint) {
						//执行会员行
						DynamicObject doSendMember = DynamicObjectUtils.getDynamicObject(doPointEntry, "insmember");
						long sendVipId = DynamicObjectUtils.getPkValue(doSendMember);
						long pointTypeId = DynamicObjectUtils.getPkValue(doPointEntry, "insmempointtype");
						//当前积分策略数量
						BigDecimal sendPoint = DynamicObjectUtils.getBigDecimal(doPointEntry, "insintegral");
						String pointRetType = DynamicObjectUtils.getString(doPointEntry, "pointrettype");
						// Point rows already marked as returned are skipped.
						if (!StringUtils.isEmpty(pointRetType)) {
							continue;
						}
						//本单同一个会员的统计
						if (sendVipId == memberId && pointTypeValue.size() > 0) {
							//不存在则新增
							pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
						} else {
							//其他会员的统计
							Map<Long, BigDecimal> mapPointType = mapVipPoint.get(sendVipId);
							mapSendPoint(mapPointType, pointTypeValue, mapVipPoint, pointTypeId, sendPoint, sendVipId);
						}
						if (!lstVip.contains(doSendMember)) {
							lstVip.add(doSendMember);
						}
					}
				}
				//判断商品行促销赠送是否有积分,可遍历新增积分
				DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(
						x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), iniSrcSeq)).findFirst().orElse(null);
				if (doGoodsEntry == null) {
					continue;
				}
				DynamicObjectCollection docPromoteEntry = DynamicObjectUtils
						.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
				if (CollectionUtils.isEmpty(docPromoteEntry)) {
					continue;
				}
				for (DynamicObject doPromoteEntry : docPromoteEntry) {
					long pointTypeId = DynamicObjectUtils.getPkValue(doPromoteEntry, "pointtype");
					long promoteId = DynamicObjectUtils.getLong(doPromoteEntry, "promotionactid");
					//没有积分
					if (pointTypeId == 0) {
						continue;
					}
					String promoteRetType = DynamicObjectUtils.getString(doPromoteEntry, "promoterettype");
					if (!StringUtils.isEmpty(promoteRetType)) {
						continue;
					}
					//判断是否存在，如果存在则相同活动相同类型不用新增
					if (lstPromote.stream().noneMatch(
							x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId
									&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId)) {
						lstPromote.add(doPromoteEntry);
					}
				}
			}
			//原单也没有积分,也没有统计到本单积分
			if (CollectionUtils.isEmpty(docSendPoint) && CollectionUtils.isEmpty(lstPromote)) {
				return false;
			}
			for (DynamicObject doPromote : lstPromote) {
				long pointTypeId = DynamicObjectUtils.getPkValue(doPromote, "pointtype");
				BigDecimal sendPoint = DynamicObjectUtils.getBigDecimal(doPromote, "promotsaleqty");
				//本单同一个会员的统计
				if (pointTypeValue.size() > 0) {
					//不存在则新增
					pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
				} else {
					//首次统计本单会员
					Map<Long, BigDecimal> mapPointType = mapVipPoint.get(memberId);
					mapSendPoint(mapPointType, pointTypeValue, mapVipPoint, pointTypeId, sendPoint, memberId);
				}
			}
			// Only pointTypeValue decides the result. When it is empty, the method returns false.
			if (pointTypeValue.size() > 0) {
				// Replaces any map stored earlier for this member with the merged totals.
				mapVipPoint.put(memberId, pointTypeValue);
				if (mapVipPoint.size() == 0) {
					return false;
				}
				//调用接口，校验积分是否可退
				Map<Long, String> vipMsg = checkVipPointBalance(mapVipPoint);

				if (vipMsg.size() > 0) {
					for (Map.Entry<Long, String> entry : vipMsg.entrySet()) {
						DynamicObject doVip = lstVip.stream()
								.filter(x -> DynamicObjectUtils.getPkValue(x) == entry.getKey()).findFirst().orElse(null);
						if (!ObjectUtils.isEmpty(doVip)) {
							String vipName = DynamicObjectUtils.getString(doVip, "name");
							msg.append(String.format("\u4f1a\u5458\uff1a\u3010%s\u3011,", vipName));
							msg.append(vipMsg.get(entry.getKey()));
						}
					}
				}
				return msg.length() <= 0;
			}
			return false;
		}
		return true;
	}

	/**
	 * 汇总会员赠送积分
	 */
	private static void mapSendPoint(Map<Long, BigDecimal> mapPointType, Map<Long, BigDecimal> pointTypeValue,
			Map<Long, Map<Long, BigDecimal>> mapVipPoint, long pointTypeId, BigDecimal sendPoint, long vipId)
	{
		//会员已有统计则累加
		if (mapPointType != null) {
			pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
		} else {
			mapPointType = new HashMap<>(0);
			mapPointType.put(pointTypeId, sendPoint);
			mapVipPoint.put(vipId, mapPointType);
			pointTypeValue.put(pointTypeId, sendPoint);
		}
	}

	/**
	 * 根据明细汇总优惠金额
	 */
	public static BigDecimal getDiscountAmount(DynamicObject saleOrder, String discountAmountKey, boolean isChange)
	{
		BigDecimal discountAmount = BigDecimal.ZERO;
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils
				.getDynamicObjectCollection(saleOrder, "goodsentryentity");
		//没有商品
		if (CollectionUtils.isEmpty(docGoodsEntry)) {
			// Returns zero when there are no goods lines.
			return BigDecimal.ZERO;
		}
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			//换货时只汇总销售选项为0的商品行
			if (isChange) {
				String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
				if (!StringUtils.equals(saleOption, "0")) {
					continue;
				}
			}
			discountAmount = discountAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, discountAmountKey));
		}
		return discountAmount;
	}
}
