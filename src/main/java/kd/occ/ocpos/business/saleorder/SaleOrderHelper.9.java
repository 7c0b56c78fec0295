package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper {
    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

	//销售订单发送赠券、积分及促销赠送
	public static void doSendHandle(String entityId, DynamicObject saleOrder) {

		// Only sale orders are handled. Any other entity returns without sending anything.
		if (!StringUtils.equals(entityId, "ocpos_saleorder")) {
			return;
		}

		try {
			long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
			long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
			long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");

			String bookExeDiscTiming = SystemParamUtil.getBookExeDiscTiming(orgId, branchId);
			boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");

			List<DynamicObject> lstSendTicket = new ArrayList<>(0);
			List<DynamicObject> lstSendPoint = new ArrayList<>(0);
			List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
			List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
			// 转销单：按源单商品是否被预约提货，筛选要发送的赠券、积分、促销
			if (StringUtils.equals("0", bookExeDiscTiming)
					&& (BillTypeEnum.CVTSALE.getId() == billTypeId)) {
				DynamicObjectCollection docGoodsEntry = saleOrder.getDynamicObjectCollection("goodsentryentity");
				// Each goods line gives the id of its source bill, and the send entries are then
				// taken from those source bills, not from this order.
				List<Object> lstId = docGoodsEntry.stream().map(x -> x.getLong("entrysrcbillid"))
						.collect(Collectors.toList());
				// 获得源销售订单
				DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
				DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstId.toArray(), billDt);
				if (!ObjectUtils.isEmpty(srcSaleOrderBills) && srcSaleOrderBills.length > 0) {
					for (DynamicObject doSrcBill : srcSaleOrderBills) {
						DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "goodsentryentity");
						// 赠券
						DynamicObjectCollection docSrcSendTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "ticketsendentity");
						if (!CollectionUtils.isEmpty(docSrcSendTicketEntry)
								&& !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doSrcSendTicketEntry : docSrcSendTicketEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doSrcSendTicketEntry,
										"goodsseq");
								String ticketRetType = DynamicObjectUtils.getString(doSrcSendTicketEntry,
										"ticketrettype");
								// Entries that already carry a return type are not sent again.
								if (StringUtils.isEmpty(ticketRetType)
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									lstSendTicket.add(doSrcSendTicketEntry);
								}
							}
						}
						// 积分
						DynamicObjectCollection docSendPointEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "sendintegralentity");
						if (!CollectionUtils.isEmpty(docSendPointEntry) && !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doSendPointEntry : docSendPointEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doSendPointEntry,
										"insgoodsseq");
								String pointRetType = DynamicObjectUtils.getString(doSendPointEntry,
										"pointrettype");
								if (StringUtils.isEmpty(pointRetType)
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									lstSendPoint.add(doSendPointEntry);
								}
							}
						}
						// 促销
						DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "promotionentity");
						if (!CollectionUtils.isEmpty(docPromoteEntry) && !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doPromoteEntry : docPromoteEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doPromoteEntry,
										"promotiongoodseq");
								String promoteId = DynamicObjectUtils.getString(doPromoteEntry,
										"promotionid");
								long promoteRuleId = DynamicObjectUtils.getLong(doPromoteEntry,
										"promoteruleid");
								if (DynamicObjectUtils.getBoolean(doPromoteEntry, "execute")
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									// Source goods lines are passed so that promotion seqs resolve
									// against the source bill's numbering.
									Map<String, List<DynamicObject>> lstMap = getPromoteSendList(goodsSeq,
											bookExeDiscTiming, promoteId, promoteRuleId, docSrcGoodsEntry,
											docPromoteEntry);
									List<DynamicObject> SendIntegralEntity = lstMap
											.get("sendintegralentity");
									if (!CollectionUtils.isEmpty(SendIntegralEntity)) {
										lstPromotionPoint.addAll(SendIntegralEntity);
									}
									List<DynamicObject> ticketSendEntity = lstMap
											.get("ticketsendentity");
									if (!CollectionUtils.isEmpty(ticketSendEntity)) {
										lstPromotionTicket.addAll(ticketSendEntity);
									}
								}
							}
						}
					}
				}
			} else if (StringUtils.equals("1", bookExeDiscTiming)
					&& (BillTypeEnum.RETAIL.getId() == billTypeId || BillTypeEnum.RESERVE.getId() == billTypeId
							|| BillTypeEnum.GUIDE.getId() == billTypeId || BillTypeEnum.GROUP.getId() == billTypeId)) {
				// 不考虑要赠送的商品是否被预约提货
				lstSendTicket = new ArrayList<>(saleOrder.getDynamicObjectCollection("ticketsendentity"));
				// These are copies, so the later sends do not work on the order's own collections.
				lstSendPoint = new ArrayList<>(saleOrder.getDynamicObjectCollection("sendintegralentity"));
				// 促销赠积分和赠券按照商品一一判断
				doSendHandle(saleOrder, bookExeDiscTiming, lstPromotionPoint, lstPromotionTicket);
			} else if ((BillTypeEnum.RETAIL.getId() == billTypeId || BillTypeEnum.GUIDE.getId() == billTypeId
					|| BillTypeEnum.GROUP.getId() == billTypeId) || BillTypeEnum.CHANGE.getId() == billTypeId
					|| (notConfirm && BillTypeEnum.CVTSALE.getId() == billTypeId)) {

				// A converted sale reaches this branch only when not confirmed and the timing is
				// not "0". With timing "0" it is handled by the first branch. Send entries tied to
				// booked goods of this order are filtered out.
				DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"ticketsendentity");
				DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"goodsentryentity");
				// 收款赠券
				getNotContainsBookSendList(ticketSendEntity, docGoodsEntry, lstSendTicket, "goodsseq");
				DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"sendintegralentity");
				// 收款积分
				getNotContainsBookSendList(pointSendEntity, docGoodsEntry, lstSendPoint, "insgoodsseq");
				List<DynamicObject> lstPromotionSendPoint = new ArrayList<>(0);
				List<DynamicObject> lstPromotionSendTicket = new ArrayList<>(0);
				// Promotion sends are gathered into temporary lists first, then filtered by
				// exegoodsseq against booked lines.
				doSendHandle(saleOrder, bookExeDiscTiming, lstPromotionSendPoint, lstPromotionSendTicket);
				// 促销赠积分

				getNotContainsBookSendList(lstPromotionSendPoint, docGoodsEntry, lstPromotionPoint, "exegoodsseq");
				// 促销赠券

				getNotContainsBookSendList(lstPromotionSendTicket, docGoodsEntry, lstPromotionTicket, "exegoodsseq");

			}
			DynamicObject initSaleOrder = null;
			// An exchange order never loads a source bill, so its amounts are shared and saved on
			// the order itself.
			String srcChangeItemType = DynamicObjectUtils.getString(saleOrder, "srcchangeitemtype");
			if (StringUtils.isEmpty(srcChangeItemType)) {// 非换货单，取源单
				long initSaleOrderId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
				if (initSaleOrderId > 0) {
					initSaleOrder = BusinessDataServiceHelper.loadSingleFromCache(initSaleOrderId, "ocpos_saleorder");
				}
			}
			// An unconfirmed converted sale uses itself as the source bill, replacing any bill
			// loaded above.
			if (notConfirm && BillTypeEnum.CVTSALE.getId() == billTypeId) {
				initSaleOrder = saleOrder;
			}

			// All three sends always run. Their results only decide whether discounts are written
			// back.
			boolean isSendPont = sendPoint(entityId, saleOrder, lstSendPoint, initSaleOrder);
			boolean isSendTicket = sendTicket(entityId, saleOrder, lstSendTicket, initSaleOrder);
			boolean isSendPromote = doPromotionTicketAndPointSend(entityId, saleOrder, lstPromotionTicket,
					lstPromotionPoint, initSaleOrder);
			// 存在源单
			if (initSaleOrder != null) {
				if (isSendPont || isSendTicket || isSendPromote) {
					// 回写源单折扣金额
					writeBackDiscountAmount(initSaleOrder, false);
				}
				// The source bill is saved even when nothing was sent.
				SaveServiceHelper.update(initSaleOrder);
			} else {
				// 按照赠券积分金额占比计算折后金额
				shareTicketSendAmount(saleOrder);
				// 发积分处理
				sharePointSendAmount(saleOrder);
				// 是换货单，将赋值保存
				if (StringUtils.isNotEmpty(srcChangeItemType)) {
					// Without a source bill, only exchange orders are saved here. Other orders
					// keep the shared amounts in memory only.
					SaveServiceHelper.update(saleOrder);
				}
			}

		} catch (Exception e) {
			// Any failure is logged and swallowed. The caller gets no error, and sends that
			// already happened stay in place.
			logger.error("零售开单单号：" + DynamicObjectUtils.getString(saleOrder, "billno") + "赠券增积分异常" + e.getStackTrace());

		}

	}

	/**
	 * <h2>筛选出不含预约商品的赠送分录</h2>
	 */
	private static void getNotContainsBookSendList(List<DynamicObject> sendEntity,
			DynamicObjectCollection docGoodsEntry, List<DynamicObject> lstEntity, String goodsSeqKey) {

		// Matching entries are appended to lstEntity, which is never cleared. Empty send or goods
		// entries add nothing.
		if (CollectionUtils.isEmpty(sendEntity) || CollectionUtils.isEmpty(docGoodsEntry)) {
			return;
		}
		for (DynamicObject sendItem : sendEntity) {
			String goodsSeq = DynamicObjectUtils.getString(sendItem,
					goodsSeqKey);
			// An entry with no goods seq is skipped, so it is never sent.
			if (StringUtils.isEmpty(goodsSeq)) {
				continue;
			}
			boolean isContainsBook = false;
			String[] goodsSeqArray = goodsSeq.split(",");
			for (String seq : goodsSeqArray) {
				DynamicObject doGoodsEntry = docGoodsEntry.stream()
						.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
						.orElse(null);
				if (doGoodsEntry != null && DynamicObjectUtils.getBoolean(doGoodsEntry, "isbook")) {
					isContainsBook = true;
					break;
				}
			}
			if (!isContainsBook) {
				lstEntity.add(sendItem);
			}
		}
	}

	/**
	 * <h2>汇总分录级促销的赠积分、赠券</h2>
	 */
	private static void doSendHandle(DynamicObject saleOrder, String bookExeDiscTiming,
			List<DynamicObject> lstPromotionPoint, List<DynamicObject> lstPromotionTicket) {
		// An empty seq and rule 0 make getPromoteSendList scan every goods line. Results are
		// appended to the caller's lists.
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
				"goodsentryentity");// 商品分录
		// 分录级促销
		DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
				"promotionentity");
		Map<String, List<DynamicObject>> lstMap = getPromoteSendList("", bookExeDiscTiming, "", 0L, docGoodsEntry,
				docPromoteEntry);
		List<DynamicObject> sendIntegralEntity = lstMap.get("sendintegralentity");
		if (!CollectionUtils.isEmpty(sendIntegralEntity)) {
			lstPromotionPoint.addAll(sendIntegralEntity);
		}
		List<DynamicObject> ticketSendEntity = lstMap.get("ticketsendentity");
		if (!CollectionUtils.isEmpty(ticketSendEntity)) {
			lstPromotionTicket.addAll(ticketSendEntity);
		}

	}

	private static boolean isSendCheck(String goodsSeq, DynamicObjectCollection docSrcGoodsEntry,
			DynamicObjectCollection docGoodsEntry) {
		// goodsSeq must not be null, or split throws. An empty string splits to one empty element
		// that matches no seq, so the result is false; only input made of commas, such as ",",
		// gives length zero.
		String[] arrayGoodsSeq = goodsSeq.split(",");
		// 发送商品分录不存在
		if (arrayGoodsSeq.length == 0) {
			return false;
		}
		int cnt = 0; // 发送赠送商品是否已被预约提货
		int matchCnt = 0; // 发送赠送商品是否存在预约
		for (String seq : arrayGoodsSeq) {
			DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream()
					.filter(x -> StringUtils.equals(x.getString("seq"), seq)).findFirst().orElse(null);
			if (doSrcGoodsEntry != null && DynamicObjectUtils.getBoolean(doSrcGoodsEntry, "isbook")) {
				// 该赠送商品参与了预约
				long srcEntryId = DynamicObjectUtils.getPkValue(doSrcGoodsEntry);
				if (docGoodsEntry
						.stream().filter(x -> DynamicObjectUtils.getLong(x,
								"srcbillentryid") == srcEntryId)
						.count() > 0) {
					matchCnt++;
				}

				// 判断该商品本次是否被预约提货（或部分预约提货）
				BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "mustretqty");
				if (mustRetQty.compareTo(BigDecimal.ZERO) > 0) {
					cnt++;
				}
			}
		}
		if (matchCnt == 0) {
			return false;
		}
		if (cnt == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Timing "1", or timing "0" with an empty goodsSeq, scans every goods line. Otherwise only
	 * lines named in goodsSeq are used, and only their promotions whose promotionactid equals
	 * promoteId. proRuleId is unboxed, so it must not be null.
	 */
	private static Map<String, List<DynamicObject>> getPromoteSendList(String goodsSeq, String bookExeDiscTiming,
			String promoteId, Long proRuleId, DynamicObjectCollection docGoodsEntry,
			DynamicObjectCollection docPromoteEntry) {
		List<DynamicObject> lstPointData = new ArrayList<>(0);
		List<DynamicObject> lstTicketData = new ArrayList<>(0);
		Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
		// 执行时点为"1"，或执行时点为"0"且未指定商品序号时，按全部商品分录处理
		if (StringUtils.equals("1", bookExeDiscTiming)
				|| (StringUtils.equals("0", bookExeDiscTiming)
						&& StringUtils.isEmpty(goodsSeq))) {
			// 循环商品分录
			for (DynamicObject doGoodsEntry : docGoodsEntry) {
				DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,
						"salesorderpromote");
				if (CollectionUtils.isEmpty(docPromotionEntry)) {
					continue;
				}
				List<DynamicObject> lstPromoteData = new ArrayList<>(docPromotionEntry);
				Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
				// 以促销的角度循环判断
				checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
			}
		} else {
			String[] arraysGoodsSeq = goodsSeq.split(",");
			if (arraysGoodsSeq.length == 0) {
				// Early returns give a map without either key, so get yields null; callers guard
				// every lookup with CollectionUtils.isEmpty.
				return mapData;
			}
			// 获取销售单--->赠品商品分录--->促销信息
			String itemGroup = "";
			if (proRuleId > 0) {
				DynamicObject doPromoteRule = BusinessDataServiceHelper.loadSingle(proRuleId,
						"ocdpm_promote_rule");
				itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
			}
			if (!StringUtils.equals("1", itemGroup)) {
				DynamicObject doGoodsEntry = docGoodsEntry.stream()
						.filter(x -> StringUtils.equals(x.getString("seq"), arraysGoodsSeq[0]))
						.findFirst().orElse(null);
				if (doGoodsEntry == null) {
					return mapData;
				}
				DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,
						"salesorderpromote");
				if (CollectionUtils.isEmpty(docPromotionEntry)) {
					return mapData;
				}
				List<DynamicObject> lstPromoteData = docPromotionEntry.stream()
						.filter(x -> StringUtils.equals(x.getString("promotionactid"), promoteId))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(lstPromoteData)) {
					return mapData;
				}
				Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
				// 以促销的角度循环判断
				checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
			} else {
				for (String seq : arraysGoodsSeq) {
					DynamicObject doGoodsEntry = docGoodsEntry.stream()
							.filter(x -> StringUtils.equals(x.getString("seq"), seq)).findFirst()
							.orElse(null);
					if (doGoodsEntry == null) {
						continue;
					}
					DynamicObjectCollection docPromotionEntry = DynamicObjectUtils
							.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
					if (CollectionUtils.isEmpty(docPromotionEntry)) {
						continue;
					}
					List<DynamicObject> lstPromoteData = docPromotionEntry.stream()
							.filter(x -> StringUtils.equals(x.getString("promotionactid"), promoteId))
							.collect(Collectors.toList());
					if (CollectionUtils.isEmpty(lstPromoteData)) {
						continue;
					}
					Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
					// 以促销的角度循环判断
					checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
				}
			}
		}
		mapData.put("sendintegralentity", lstPointData);
		mapData.put("ticketsendentity", lstTicketData);
		return mapData;

	}


	/**
	 * Keeps a point or coupon entry only when promoterettype is empty and promotionentity has a
	 * row with the same promotionid. Entries with the same promotionactid, exegoodsseq and point
	 * or coupon type are kept once, and the first one wins. Results are appended to the lists
	 * passed in.
	 */
	private static void checkPromoteList(Map<String, List<DynamicObject>> mapDataPromote,
			List<DynamicObject> lstPointData, List<DynamicObject> lstTicketData,
			DynamicObjectCollection docPromoteEntry) {

		if (CollectionUtils.isEmpty(docPromoteEntry)) {
			return;
		}
		List<DynamicObject> lstPointPromote = mapDataPromote.get("sendintegralentity");
		if (!CollectionUtils.isEmpty(lstPointPromote)) {
			for (DynamicObject pointPromote : lstPointPromote) {
				long promotionId = DynamicObjectUtils.getLong(pointPromote, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(pointPromote, "exegoodsseq");
				long pointTypeId = DynamicObjectUtils.getPkValue(pointPromote, "pointtype");
				String promoteRetType = DynamicObjectUtils.getString(pointPromote,
						"promoterettype");
				if (!StringUtils.isEmpty(promoteRetType)) {
					continue;
				}
				DynamicObject doPromoteEntry = docPromoteEntry.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "promotionid") == promotionId)
						.findFirst().orElse(null);
				if (doPromoteEntry == null) {
					continue;
				}
				if (lstPointData.stream().noneMatch(
						x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& StringUtils.equals(
										DynamicObjectUtils.getString(x, "exegoodsseq"),
										exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId)) {
					lstPointData.add(pointPromote);
				}
			}
		}
		List<DynamicObject> lstTicketPromote = mapDataPromote.get("ticketsendentity");
		if (!CollectionUtils.isEmpty(lstTicketPromote)) {
			for (DynamicObject ticketPromote : lstTicketPromote) {
				long promotionId = DynamicObjectUtils.getLong(ticketPromote, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(ticketPromote, "exegoodsseq");
				long couponTypeId = DynamicObjectUtils.getPkValue(ticketPromote, "coupontype");
				String promoteRetType = DynamicObjectUtils.getString(ticketPromote,
						"promoterettype");
				if (!StringUtils.isEmpty(promoteRetType)) {
					continue;
				}
				DynamicObject doPromoteEntry = docPromoteEntry.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "promotionid") == promotionId)
						.findFirst().orElse(null);
				if (doPromoteEntry == null) {
					continue;
				}
				if (lstTicketData.stream().noneMatch(
						x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& StringUtils.equals(
										DynamicObjectUtils.getString(x, "exegoodsseq"),
										exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)) {
					lstTicketData.add(ticketPromote);
				}
			}
		}
	}

	/**
	 * Sorts promotion rows by their type number into point and coupon lists. Rows without a type,
	 * and any other type number, are dropped. contains only stops the same row being added twice.
	 */
	private static Map<String, List<DynamicObject>> getPromoteTicketOrPointList(List<DynamicObject> docPromotionEntry) {
		Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
		List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
		List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
		for (DynamicObject doPromotionEntry : docPromotionEntry) {
			DynamicObject doPromoteType = DynamicObjectUtils.getDynamicObject(doPromotionEntry,
					"promotiontypeid");
			if (ObjectUtils.isEmpty(doPromoteType)) {
				continue;
			}
			String promoteType = DynamicObjectUtils.getString(doPromoteType, "number");
			switch (promoteType) {
			// 积分
			case "PM-023":
			case "PM-034":
			case "PM-039":
				if (!lstPromotionPoint.contains(doPromotionEntry)) {
					lstPromotionPoint.add(doPromotionEntry);
				}
				break;
			// 赠券
			case "PM-025":
			case "PM-035":
			case "PM-037":
				if (!lstPromotionTicket.contains(doPromotionEntry)) {
					lstPromotionTicket.add(doPromotionEntry);
				}
				break;
			default:
				break;
			}
		}
		mapData.put("sendintegralentity", lstPromotionPoint);
		mapData.put("ticketsendentity", lstPromotionTicket);
		return mapData;
	}



}
