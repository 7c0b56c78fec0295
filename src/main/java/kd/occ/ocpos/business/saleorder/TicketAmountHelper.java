/*
 * Decides which gift tickets a point-of-sale document may use, and how much of the document or how
 * many uses a chosen ticket covers. Candidate tickets are first narrowed by ticket type and store
 * (getTicketInfoByBranchId, getTicketInfosByBranch), then by the goods in the document
 * (getTicketInfoByGoods, getTicketsByGoodsForPos, getMemberTicketInfo). The same goods-rule check
 * runs throughout: an entry's type "1" matches by goods id, "2" by goods class, "3" by brand, "5"
 * by class and brand together, and isMatchSaleAttrOrInvType then filters by sale attribute and
 * inventory type. Once a ticket is picked, the amount, single-item and quantity methods turn the
 * matched line seqs into amounts, pass or fail messages and usage counts. The view-bound
 * validators show an error and clear the "ticketid" field when a check fails.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @action 礼券金额处理类
 */
@SdkDeprecated
public class TicketAmountHelper {

	/** 获取礼券信息 **/
	public static Map<Object, DynamicObject> getTicketInfoByBranchId(long branchId) {
		// Ticket types usable in all stores, or assigned to this store, limit the load to tickets
		// of those types.
		List<Long> ticketTypeIds = getTicketTypeIdByBranchId(branchId);
		// Only tickets with status "C", enabled, ticket status "P" and cancel status "A" are
		// loaded.
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and("enable", "=", "1");
		qFilter.and("ticketstatus", "=", "P");
		qFilter.and("cancelstatus", "=", "A");
		// The validity window is strict on both ends, so a ticket whose start or end time equals
		// the current moment is excluded.
		Date dtNow = TimeServiceHelper.now();
		qFilter.and("starttime", "<", dtNow);
		qFilter.and("endtime", ">", dtNow);
		qFilter.and("tickettypeid.id", "in", ticketTypeIds);

		// Loads only the fields from getSelectFields; the result map is keyed as loadFromCache
		// keys it.
		return BusinessDataServiceHelper.loadFromCache("ocdbd_ticketinfo", StringUtils.join(getSelectFields(), ','),
				qFilter.toArray());
	}

	/** 获取礼券信息 **/
	public static List<DynamicObject> getTicketInfo(IFormView view, Map<Object, DynamicObject> map, long branchId,
			List<DynamicObject> lstGoods, long memberId) {
		List<DynamicObject> lstFinalTicketBranchInfo;
		// Results are cached in the page cache under the page id plus a fixed suffix, so each form
		// page keeps its own list.
		String ticketData = view.getPageCache().get(view.getPageId() + "ocdbd_ticketstype");
		DynamicObjectType ticketDyt = (DynamicObjectType) ORM.create().getDataEntityType("ocdbd_ticketinfo");
		// On a cache miss the list is built from the map and stored. On a hit the cached list is
		// returned, and branchId, lstGoods and memberId are ignored until the cache entry is
		// removed.
		if (StringUtils.isEmpty(ticketData)) {
			DynamicObject[] ticketInfos = map.values().toArray(new DynamicObject[0]);

			/** 根据适用门店过滤礼券可用门店 **/
			List<DynamicObject> lstTicketBranchInfo = getTicketInfosByBranch(ticketInfos, branchId);

			/** 根据礼券大类下行的商品限制过滤礼券可用商品 **/
			lstFinalTicketBranchInfo = getTicketInfoByGoods(lstTicketBranchInfo, lstGoods, memberId);
			// The filtered list is serialized with the ticket entity type so the deserialize call
			// below can rebuild DynamicObjects from the same type.
			ticketData = DynamicObjectSerializeUtil.serialize(lstFinalTicketBranchInfo.toArray(), ticketDyt);
			view.getPageCache().put(view.getPageId() + "ocdbd_ticketstype", ticketData);
			return lstFinalTicketBranchInfo;
		}
		Object[] ticketInfos = DynamicObjectSerializeUtil.deserialize(ticketData, ticketDyt);
		// A cache entry that deserializes to nothing yields null, not an empty list, so callers
		// must handle null.
		if (ticketInfos == null || ticketInfos.length == 0) {
			return null;
		}
		List<DynamicObject> lstTicketInfo = new ArrayList<>(0);
		// Elements that are not DynamicObjects are dropped rather than failing the cast.
		for (Object ticketInfo : ticketInfos) {
			if (ticketInfo instanceof DynamicObject) {
				lstTicketInfo.add((DynamicObject) ticketInfo);
			}
		}

		return lstTicketInfo;
	}

	/** 根据适用门店过滤礼券可用门店 **/
	public static List<DynamicObject> getTicketInfosByBranch(DynamicObject[] ticketInfos, long branchId) {
		List<DynamicObject> list = (List) new ArrayList(ticketInfos.length);
		// A branchId of zero or less means no store filter: every ticket is returned, whatever its
		// type's store settings.
		if (branchId > 0L) {
			for (DynamicObject ticketInfo : ticketInfos) {
				DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
				String ctrlMethod = DynamicObjectUtil.getString(ticketType, "controlmethod");
				long saleBranchId = DynamicObjectUtil.getPkValue(ticketInfo, "publishbranchid");
				DynamicObjectCollection branchs = DynamicObjectUtil.getDynamicObjectCollection(ticketType,
						"treeentryentity");
				// Control method "0" applies to all stores, "1" only to the publishing store, and
				// "2" to stores listed in the type's store entry with isapply set.
				boolean applyAll = StringUtils.equals(ctrlMethod, "0");
				boolean isOutLineStore = DynamicObjectUtil.getBoolean(ticketType, "isoutlinestore");
				// Ticket types whose isoutlinestore flag is false are never returned when a store
				// is given.
				if (isOutLineStore) {
					boolean applyPublishStore = (StringUtils.equals(ctrlMethod, "1") && saleBranchId == branchId);
					// With method "2", for example, entry rows (branch 7, apply) and (branch 9,
					// not apply) allow store 7 but reject store 9.
					boolean applyStore = (StringUtils.equals(ctrlMethod,
							"2") && branchs.stream().anyMatch(x -> (DynamicObjectUtil.getPkValue(x,
									"branch") == branchId
									&& DynamicObjectUtil.getBoolean(x, "isapply"))));
					if (applyAll || applyPublishStore || applyStore) {
						list.add(ticketInfo);
					}
				}
			}
		} else {
			// The raw List cast is needed because Arrays.stream over a DynamicObject array is
			// collected into a list.
			list = (List) Arrays.stream(ticketInfos).collect(Collectors.toList());
		}
		return list;
	}

	/** 根据礼券大类下行的商品限制过滤礼券可用商品 **/
	public static List<DynamicObject> getTicketInfoByGoods(List<DynamicObject> lstTicketInfos,
			List<DynamicObject> lstGoods, long memberId) {
		List<DynamicObject> list = new ArrayList<>(lstTicketInfos.size());
		// An empty or null goods list skips goods filtering and returns the input list itself, not
		// a copy.
		if (!CollectionUtils.isEmpty(lstGoods)) {
			for (DynamicObject ticketInfo : lstTicketInfos) {
				DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
				boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
				DynamicObjectCollection goodsEntry = DynamicObjectUtil.getDynamicObjectCollection(ticketType,
						"tictgoodsentry");
				// The member check runs only when a member is given. A ticket bound to another
				// member is dropped, while a ticket with no bound member stays.
				if (memberId > 0L) {
					long vipId = DynamicObjectUtils.getPkValue(ticketInfo, "vipid");
					if (vipId > 0L && memberId != vipId) {
						continue;
					}
				}
				// All-goods ticket types pass without checking entries; a type with no goods
				// entries and no all-goods flag is never added.
				if (isAllGoods) {
					list.add(ticketInfo);
					continue;
				}
				// The ticket is kept if at least one goods entry matches at least one line; later
				// matching entries do not add it twice.
				if (!CollectionUtils.isEmpty(goodsEntry)) {
					for (DynamicObject goods : goodsEntry) {
						String goodsType = DynamicObjectUtils.getString(goods, "type");
						DynamicObjectUtils.getPkValue(goods, "itemlabel");
						long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
						Set<Object> classIds = ItemClassNodeUtil
								.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
						long brandId = DynamicObjectUtils.getPkValue(goods, "brand");
						List<Long> saleAttrIds = new ArrayList<>(0);
						List<Long> invTypeIds = new ArrayList<>(0);
						DynamicObjectCollection docSaleAttr = DynamicObjectUtils.getDynamicObjectCollection(goods,
								"saleattr");
						if (!CollectionUtils.isEmpty(docSaleAttr)) {
							saleAttrIds = MultiBaseDataUtil.getMultiF7PKValueList(docSaleAttr);
						}
						DynamicObjectCollection docInvType = DynamicObjectUtils.getDynamicObjectCollection(goods,
								"invttype");
						if (!CollectionUtils.isEmpty(docInvType)) {
							invTypeIds = MultiBaseDataUtil.getMultiF7PKValueList(docInvType);
						}
						// A switch-level continue moves to the next goods entry of the same
						// ticket, so a failing entry only rejects itself.
						switch (goodsType) {
						case "1":
							// Type "1" needs some line whose goodsid equals the entry's goods id.
							if (lstGoods.stream().noneMatch(x -> {
								return (DynamicObjectUtils.getPkValue(x, "goodsid") == DynamicObjectUtils
										.getPkValue(goods, "goods"));
							})) {
								continue;
							}
							break;
						case "2":
							// 返回 true 表示未匹配到商品大类
							if (isMatchGoodsClassForPos(classIds, lstGoods))
								continue;
							break;
						case "3":
							if (lstGoods.stream().noneMatch(
									x -> (DynamicObjectUtils.getPkValue(x, "brand") == DynamicObjectUtils.getPkValue(
											goods, "brand"))))
								continue;
							break;
						// Type "5" needs a class match through isMatchGoodsClass and,
						// independently, some line with the entry's brand; the two may come from
						// different lines.
						case "5":
							if (!isMatchGoodsClass(classIds, lstGoods) || lstGoods.stream()
									.noneMatch(x -> (DynamicObjectUtils.getPkValue(x,
											"brand") == DynamicObjectUtils.getPkValue(goods, "brand"))))
								continue;
							break;
						// Entry types other than "1", "2", "3" and "5" never match.
						default:
							continue;
						}
						// After the type rule, the entry's sale attributes and inventory types
						// must also be found on the lines when the entry lists any.
						if (!isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, lstGoods))
							continue;
						// The contains check keeps each ticket once even when several of its
						// entries match.
						if (!list.contains(ticketInfo))
							list.add(ticketInfo);
					}
				}
			}
		} else {
			// The same list object the caller passed is returned, so later changes to either list
			// affect both.
			list = lstTicketInfos;
		}
		return list;
	}

	/**
	 * Works out the amount to return against a ticket on a return or change document: the larger
	 * of the incoming surplus and the summed receivable amounts of lines the ticket's goods rules
	 * match. For example, surplus 30 with matched lines of 50 and 20 gives 70; surplus 80 with the
	 * same lines stays 80.
	 */
	public static BigDecimal calcTicketRetAmount(String cardNo, BigDecimal surplusRetAmount, DynamicObject saleReturn) {
		/** 如果礼券为空，则直接返回 **/
		if (StringUtils.isEmpty(cardNo)) {
			return surplusRetAmount;
		}
		String entityId = saleReturn.getDynamicObjectType().getName();
		// Change documents also need the change item type and each line's sale option, so those
		// fields are added only for that entity.
		String selectFields = "goodsentryentity.goodsid,goodsentryentity.linereceivableamount,goodsentryentity.goodsclass,goodsentryentity.brand";
		if (StringUtils.equalsIgnoreCase(entityId, "ocpos_salechange")) {
			selectFields = selectFields + "," + "changeitemtype" + "," + "goodsentryentity" + "."
					+ "saleoption";
		}

		// The document is reloaded from storage with just these fields, so unsaved changes on
		// saleReturn are not seen.
		DynamicObject returnChange = BusinessDataServiceHelper.loadSingle(saleReturn.getPkValue(), entityId,
				selectFields);

		String changeItemType = DynamicObjectUtils.getString(returnChange, "changeitemtype");
		// Change item types "1" and "3" skip the goods calculation and keep the incoming surplus.
		if (StringUtils.equals(changeItemType, "1") || StringUtils.equals(changeItemType, "3")) {
			return surplusRetAmount;
		}
		DynamicObjectCollection goodsEntryEntity = returnChange.getDynamicObjectCollection("goodsentryentity");
		if (CollectionUtils.isEmpty(goodsEntryEntity)) {
			return surplusRetAmount;
		}

		QFilter filter = new QFilter("number", "=", cardNo);
		// The query joins the ticket type's goods entries, so the result has one row per goods
		// entry of each ticket with this number.
		DynamicObjectCollection ticketColl = QueryServiceHelper.query("ocdbd_ticketinfo",
				"id,tickettypeid.isallgoods as isallgoods,tickettypeid.tictgoodsentry.type as type,tickettypeid.tictgoodsentry.goods as goods,tickettypeid.tictgoodsentry.itemlabel as itemlabel,tickettypeid.tictgoodsentry.goodsclassify as goodsclassify,tickettypeid.tictgoodsentry.brand as brand,tickettypeid.tictgoodsentry.saleattr as saleattr",
				filter.toArray());
		if (CollectionUtils.isEmpty(ticketColl)) {
			return surplusRetAmount;
		}
		// All rows of one ticket share its type, so the first row's all-goods flag stands for the
		// whole ticket; an all-goods ticket keeps the surplus as is.
		boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketColl.get(0), "isallgoods");
		if (isAllGoods) {
			return surplusRetAmount;
		}
		BigDecimal sumGoodsRetAmount = BigDecimal.ZERO;

		// Lines with sale option "1" are left out of the sum.
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
			if (StringUtils.equals(saleOption,"1")) {
				continue;
			}
			BigDecimal linereceivableamount = goodsEntry.getBigDecimal("linereceivableamount");

			List<DynamicObject> lstGoods = new ArrayList<>(1);
			lstGoods.add(goodsEntry);

			// Each line is matched against every goods-entry row, wrapped as a one-line list so
			// the list-based checks can be reused.
			for (DynamicObject ticket : ticketColl) {
				String goodsType = DynamicObjectUtils.getString(ticket, "type");
				long brandId = DynamicObjectUtils.getLong(ticket, "brand");
				Set<Object> classIds = ItemClassNodeUtil
						.queryChildItemClass(new HashSet<>(Collections.singleton(DynamicObjectUtils.getLong(ticket, "goodsclassify"))));
				switch (goodsType) {
				case "1":
					if (lstGoods.stream().noneMatch(
							x -> (DynamicObjectUtils.getPkValue(x, "goodsid") == DynamicObjectUtils.getLong(ticket, "goods"))))
						continue;
					break;
				case "2":
					if (!isMatchGoodsClass(classIds, lstGoods))
						continue;
					break;
				case "3":
					if (lstGoods.stream().noneMatch(
							x -> (DynamicObjectUtils.getPkValue(x, "brand") == brandId)))
						continue;
					break;
				case "5": {
					boolean isMatchClass = isMatchGoodsClass(classIds, lstGoods);
					boolean isMatchBrand = lstGoods.stream().anyMatch(
							x -> (DynamicObjectUtils.getPkValue(x, "brand") == brandId));
					if (!isMatchClass || !isMatchBrand)
						continue;
					break;
				}
				default:
					continue;
				}
				// The break after adding makes a line count at most once, even when several entry
				// rows match it.
				sumGoodsRetAmount = sumGoodsRetAmount.add(linereceivableamount);
				break;
			}
		}
		// The result is never lower than the incoming surplus.
		if (surplusRetAmount.compareTo(sumGoodsRetAmount) < 0) {
			surplusRetAmount = sumGoodsRetAmount;
		}
		return surplusRetAmount;
	}

	/** POS端获取礼券信息 **/
	public static List<Long> getMemberTicketInfo(QFilter filters, List<DynamicObject> lstGoods, long branchId,
			long memberId, String numberFilter) {
		List<Long> lstTickets = new ArrayList<>(0);
		// The flat query repeats a ticket once per combination of store-entry row and goods-entry
		// row, so every row is checked on its own and ids are collected without duplicates.
		DynamicObjectCollection ticketColl = QueryServiceHelper.query("ocdbd_ticketinfo",
				"id,tickettypeid.isallgoods as isallgoods,tickettypeid.controlmethod as controlmethod,publishbranchid,tickettypeid.treeentryentity.isapply as isapply,tickettypeid.treeentryentity.branch as branch,tickettypeid.tictgoodsentry.type as type,tickettypeid.tictgoodsentry.goods as goods,tickettypeid.tictgoodsentry.itemlabel as itemlabel,tickettypeid.tictgoodsentry.goodsclassify as goodsclassify,tickettypeid.tictgoodsentry.brand as brand,tickettypeid.tictgoodsentry.saleattr as saleattr,vipid",
				filters.toArray());
		if (ticketColl == null || ticketColl.size() == 0) {
			return lstTickets;
		}

		for (DynamicObject ticket : ticketColl) {
			// The member-binding check applies only when a number filter is supplied; otherwise
			// tickets bound to any member are kept.
			if (StringUtils.isNotEmpty(numberFilter)) {
				long vipId = DynamicObjectUtils.getLong(ticket, "vipid");
				if (vipId != 0L && vipId != memberId) {
					continue;
				}
			}
			long ticketId = DynamicObjectUtils.getLong(ticket, "id");
			boolean isAllGoods = DynamicObjectUtil.getBoolean(ticket, "isallgoods");
			String ctrlMethod = DynamicObjectUtil.getString(ticket, "controlmethod");
			long applyBranchId = DynamicObjectUtil.getLong(ticket, "branch");
			boolean isApply = DynamicObjectUtil.getBoolean(ticket, "isapply");
			long publishBranchId = DynamicObjectUtil.getLong(ticket, "publishbranchid");
			// Store rules as in getTicketInfosByBranch, but judged on this row's single store
			// entry; a method "2" ticket passes through whichever row carries the matching store.
			boolean applyAll = StringUtils.equals(ctrlMethod, "0");
			boolean applyPublishStore = (StringUtils.equals(ctrlMethod, "1") && publishBranchId == branchId);
			boolean applyStore = (StringUtils.equals(ctrlMethod, "2") && (applyBranchId == branchId && isApply));
			if (!applyAll && !applyPublishStore && !applyStore) {
				continue;
			}
			// An all-goods ticket is accepted as soon as its store check passes, without looking
			// at goods.
			if (isAllGoods) {
				if (!lstTickets.contains(ticketId)) {
					lstTickets.add(ticketId);
				}
				continue;
			}
			String goodsType = DynamicObjectUtils.getString(ticket, "type");
			DynamicObjectUtils.getLong(ticket, "itemlabel");
			Set<Object> classIds = ItemClassNodeUtil
					.queryChildItemClass(new HashSet<>(Collections.singleton(DynamicObjectUtils.getLong(ticket, "goodsclassify"))));
			long brandId = DynamicObjectUtils.getLong(ticket, "brand");
			List<Long> saleAttrIds = new ArrayList<>(0);
			// Only one sale attribute id comes back per row, so the list holds at most that id;
			// inventory types are not queried and stay empty, which makes that half of the check
			// pass.
			long saleAttrId = DynamicObjectUtils.getLong(ticket, "saleattr");
			if (saleAttrId > 0) {
				saleAttrIds.add(saleAttrId);
			}
			List<Long> invTypeIds = new ArrayList<>(0);
			// Here type "2" uses isMatchGoodsClass, which reads goodsclass as an object on each
			// line, unlike the POS variant used elsewhere.
			switch (goodsType) {
			case "1":
				if (lstGoods.stream().noneMatch(
						x -> (DynamicObjectUtils.getPkValue(x, "goodsid") == DynamicObjectUtils.getLong(ticket, "goods"))))
					continue;
				break;
			case "2":
				if (!isMatchGoodsClass(classIds, lstGoods))
					continue;
				break;
			case "3":
				if (lstGoods.stream().noneMatch(
						x -> (DynamicObjectUtils.getPkValue(x, "brand") == brandId)))
					continue;
				break;
			case "5": {
				boolean isMatchClass = isMatchGoodsClass(classIds, lstGoods);
				boolean isMatchBrand = lstGoods.stream().anyMatch(
						x -> (DynamicObjectUtils.getPkValue(x, "brand") == brandId));
				if (!isMatchClass || !isMatchBrand)
					continue;
				break;
			}
			default:
				continue;
			}
			// A row that passes the goods rule still fails if its sale attribute appears on none
			// of the lines.
			if (!isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, lstGoods)) {
				continue;
			}
			// Duplicate rows of one ticket would otherwise add its id more than once.
			if (!lstTickets.contains(ticketId))
				lstTickets.add(ticketId);
		}
		return lstTickets;
	}

	/** 根据礼券大类下行的商品限制过滤礼券可用商品 **/
	public static List<DynamicObject> getTicketsByGoodsForPos(List<DynamicObject> lstTicketInfos,
			List<Long> lstGoodsId, long memberId) {
		// An empty result is returned when goods ids are given but none resolve to goods under the
		// active class standard.
		List<DynamicObject> list = new ArrayList<>(0);
		if (!CollectionUtils.isEmpty(lstGoodsId)) {
			// Goods ids are turned into item rows carrying brand and class, which the brand and
			// class checks below read.
			List<DynamicObject> lstGoods = getGoodsList(lstGoodsId);
			if (lstGoods.size() == 0) {
				return list;
			}
			// Same flow as getTicketInfoByGoods but on item master data: brand is read from
			// itembrands.id and there is no sale-attribute or inventory-type check.
			for (DynamicObject ticketInfo : lstTicketInfos) {
				DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
				boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
				DynamicObjectCollection goodsEntry = DynamicObjectUtil.getDynamicObjectCollection(ticketType,
						"tictgoodsentry");
				if (memberId > 0L) {
					long vipId = DynamicObjectUtils.getPkValue(ticketInfo, "vipid");
					if (vipId > 0L && memberId != vipId)
						continue;
				}
				if (isAllGoods) {
					list.add(ticketInfo);
					continue;
				}
				if (!CollectionUtils.isEmpty(goodsEntry)) {
					for (DynamicObject goods : goodsEntry) {
						String goodsType = DynamicObjectUtils.getString(goods, "type");
						DynamicObjectUtils.getPkValue(goods, "itemlabel");
						long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
						Set<Object> classIds = ItemClassNodeUtil
								.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
						long brandId = DynamicObjectUtils.getPkValue(goods, "brand");
						switch (goodsType) {
						case "1":
							// Type "1" checks the goods id directly against the id list without
							// the item query.
							if (!lstGoodsId.contains(DynamicObjectUtils.getPkValue(goods, "goods")))
								continue;
							break;
						case "2":
							if (isMatchGoodsClassForPos(classIds, lstGoods))
								continue;
							break;
						case "3":
							if (lstGoods.stream().noneMatch(
									x -> (DynamicObjectUtils.getLong(x, "itembrands.id") == brandId)))
								continue;
							break;
						// Type "5" rejects the entry when no item is in the class tree or no item
						// has the entry's brand.
						case "5":
							if (isMatchGoodsClassForPos(classIds, lstGoods)
									|| lstGoods.stream().noneMatch(x -> (DynamicObjectUtils
											.getLong(x, "itembrands.id") == brandId)))
								continue;
							break;
						default:
							continue;
						}
						if (!list.contains(ticketInfo))
							list.add(ticketInfo);
					}
				}
			}
		} else {
			// A null or empty id list returns the caller's ticket list unfiltered.
			list = lstTicketInfos;
		}
		return list;
	}

	/** POS端 获取礼券相关商品信息 **/
	private static List<DynamicObject> getGoodsList(List<Long> lstGoodsId) {
		// Loads item rows for the ids and keeps only those classified under the class standard
		// PosItemUtil reports as applied.
		List<DynamicObject> lstGoods = new ArrayList<>(0);
		QFilter filter = new QFilter("id", "in", lstGoodsId.toArray());
		DynamicObjectCollection goodsArray = QueryServiceHelper.query("ocdbd_iteminfo", getGoodsSelectField(),
				filter.toArray());
		DynamicObject classStandardApply = PosItemUtil.getClassStandardApply();
		// Without an applied class standard no item is returned, so every class, brand and goods
		// rule in getTicketsByGoodsForPos then fails.
		if (classStandardApply == null || goodsArray == null) {
			return lstGoods;
		}
		long classStandardId = DynamicObjectUtils.getPkValue(classStandardApply);
		for (DynamicObject goods : goodsArray) {
			long goodsId = DynamicObjectUtils.getLong(goods, "id");
			long itemClassStandardId = DynamicObjectUtils.getLong(goods, "classstandardid");
			// Items with no class standard, or one other than the applied standard, are skipped.
			if (itemClassStandardId == 0L || (itemClassStandardId != classStandardId))
				continue;
			// The query can return one row per class entry of an item; only the first row per item
			// id is kept.
			if (lstGoods.stream().noneMatch(x -> (DynamicObjectUtils.getLong(x, "id") == goodsId))) {
				lstGoods.add(goods);
			}
		}
		return lstGoods;
	}

	/** POS端 获取礼券相关商品查询字段信息 **/
	private static String getGoodsSelectField() {
		// The class and class standard ids are aliased to goodsclass and classstandardid, the
		// names getGoodsList and isMatchGoodsClassForPos read.
		return String.join(",", new CharSequence[] { "id", "itembrands.id",
				"itemclassentity.goodsclasssid.id as goodsclass",
				"itemclassentity.classstandardid.id  as classstandardid" });
	}

	/** 是否匹配商品大类 **/
	public static boolean isMatchGoodsClass(Set<Object> classIds, List<DynamicObject> lstGoods) {
		// Returns true when at least one line's goodsclass object has a primary key in classIds; a
		// null or empty set never matches.
		int cnt = 0;
		if (classIds == null || classIds.size() == 0) {
			return false;
		}
		for (DynamicObject doGoods : lstGoods) {
			DynamicObject doGoodsClass = DynamicObjectUtils.getDynamicObject(doGoods, "goodsclass");
			if (doGoodsClass == null)
				continue;
			Object goodsClassId = doGoodsClass.getPkValue();
			// Matching compares the raw primary key object against the set, so the key's type must
			// equal that of the ids in the set.
			if (classIds.contains(goodsClassId)) {
				cnt++;
				continue;
			}
		}
		return cnt != 0;
	}

	/** 是否未匹配商品大类，未匹配到任何商品时返回 true **/
	private static boolean isMatchGoodsClassForPos(Set<Object> classIds, List<DynamicObject> lstGoods) {
		// Lines whose goodsclass id is zero are skipped, so a list of unclassified lines counts as
		// no match.
		int cnt = 0;
		for (DynamicObject doGoods : lstGoods) {
			long goodsClassId = DynamicObjectUtils.getPkValue(doGoods, "goodsclass");
			if (goodsClassId == 0L || !classIds.contains(goodsClassId))
				continue;
			cnt++;
		}
		return cnt == 0;
	}

	/** 是否匹配商品销售属性或渠道库存类型 **/
	public static boolean isMatchSaleAttrOrInvType(List<Long> saleAttrIds, List<Long> invTypeIds,
			List<DynamicObject> lstGoods) {
		// Empty or null id lists impose no condition. When both lists are given, some line must
		// carry a listed sale attribute and some line a listed inventory type.
		int cnt = 0;
		if (saleAttrIds != null && saleAttrIds.size() > 0) {
			for (Long saleAttrId : saleAttrIds) {
				if (lstGoods.stream().anyMatch(x -> (DynamicObjectUtils.getPkValue(x,
						"saleattr") == saleAttrId.longValue())))
					cnt++;
			}
			// No listed sale attribute on any line fails before inventory types are looked at.
			if (cnt == 0)
				return false;
		}
		// The counter is reset so the inventory-type test is judged on its own matches.
		cnt = 0;
		if (invTypeIds != null && invTypeIds.size() > 0) {
			for (Long invTypeId : invTypeIds) {
				if (lstGoods.stream().anyMatch(x -> (DynamicObjectUtils.getPkValue(x,
						"channelstocktypeid") == invTypeId.longValue()))) {
					cnt++;
				}
			}
			// For example, invTypeIds [4, 6] and lines with channelstocktypeid 6 give one hit and
			// pass.
			return (cnt > 0);
		}
		return true;
	}

	/** 通过门店id获取礼券类型ID **/
	public static List<Long> getTicketTypeIdByBranchId(long branchId) {
		// The two queries add to one shared list, so ids can repeat until the distinct step below.
		List<Long> ticketTypeIds = new ArrayList<>();

		/** 适用门店：全部门店 ***/
		getTicketTypeByAllBranchId(ticketTypeIds);

		/** 适用门店：指定门店 **/
		getTicketTypeByAssignBranchId(ticketTypeIds, branchId);

		return ticketTypeIds.stream().distinct().collect(Collectors.toList());
	}

	/** 适用门店：全部门店 ***/
	public static void getTicketTypeByAllBranchId(List<Long> ticketTypeIds) {
		// Selects ticket types that apply to all stores and have isoutlinestore set.
		QFilter filter = new QFilter("controlmethod", "=", "0");
		filter.and("isoutlinestore", "=", Boolean.valueOf(true));
		DynamicObject[] ticketTypeEntity = BusinessDataServiceHelper.load("ocdbd_ticketstype", "id", filter.toArray());
		Arrays.stream(ticketTypeEntity).forEach(x -> ticketTypeIds.add(Long.valueOf(x.getLong("id"))));
	}

	/** 适用门店：发布门店 ***/
	public static void getTicketTypeByPublishBranchId(List<Long> ticketTypeIds, long branchId) {
		// Appends types whose publishbranchid is the given store; getTicketTypeIdByBranchId does
		// not call this.
		QFilter filter = new QFilter("publishbranchid.id", "=", Long.valueOf(branchId));
		filter.and("isoutlinestore", "=", Boolean.valueOf(true));
		DynamicObject[] ticketTypeEntity = BusinessDataServiceHelper.load("ocdbd_ticketstype", "id", filter.toArray());
		Arrays.stream(ticketTypeEntity).forEach(x -> ticketTypeIds.add(Long.valueOf(x.getLong("id"))));
	}

	/** 适用门店：指定门店 **/
	public static void getTicketTypeByAssignBranchId(List<Long> ticketTypeIds, long branchId) {
		// The query returns one row per store entry of each method "2" type; a type is taken when
		// any of its rows names this store with isapply set.
		QFilter filter = new QFilter("controlmethod", "=", "2");
		filter.and("isoutlinestore", "=", "1");
		DynamicObjectCollection ticketTypeEntry = QueryServiceHelper.query("ocdbd_ticketstype",
				"id,treeentryentity.branch as branch,treeentryentity.isapply as isapply", filter.toArray());
		if (CollectionUtils.isEmpty(ticketTypeEntry)) {
			return;
		}
		// Collecting into a set removes types that list the same store more than once.
		Set<Long> setTicketTypeId = ticketTypeEntry.stream()
				.filter(s -> (branchId == DynamicObjectUtils.getLong(s, "branch")
						&& DynamicObjectUtil.getBoolean(s, "isapply")))
				.map(x -> DynamicObjectUtils.getLong(x, "id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(setTicketTypeId)) {
			return;
		}
		ticketTypeIds.addAll(setTicketTypeId);
	}

	/**
	 * 礼券字段数据
	 * 
	 * @return 查询字段
	 */
	public static String[] getSelectFields() {
		// These fields are what getTicketInfoByBranchId loads, and the later checks read number,
		// tickettypeid, ticketcurrencyid and minconsumeamount from them.
		return new String[] { "id", "number", "tickettypeid", "ticketvalue", "minconsumeamount", "ticketcurrencyid",
				"isinsalesincome", "vipid" };
	}

	/** 获取销售明细商品行序号 **/
	public static String getGoodsSeq(List<DynamicObject> docGoodsEntry) {
		// Joins each line's seq into a comma-separated string in list order, the format the
		// seq-based methods split again.
		List<String> lstSeq = new ArrayList<>(0);
		docGoodsEntry.forEach(x -> lstSeq.add(DynamicObjectUtils.getString(x, "seq")));
		return StringUtils.join(lstSeq.toArray(), ',');
	}

	/** 清空礼券 **/
	public static void clearTicket(IFormView view) {
		// Setting the field to null and refreshing it makes the form drop the chosen ticket after
		// a failed check.
		view.getModel().setValue("ticketid", null);
		view.updateView("ticketid");
	}

	/** 货币别检查 **/
	public static boolean currencyMatch(IFormView view, long currencyId, DynamicObject doTicket) {
		// The ticket's currency must equal the given currency id; on a mismatch the error shows
		// the ticket number and the ticket field is cleared.
		boolean rlt = true;
		long ticketCurrencyId = DynamicObjectUtil.getPkValue(doTicket, "ticketcurrencyid");
		/** 礼券货币别不符合 **/
		if (currencyId != ticketCurrencyId) {
			view.showErrorNotification(String.format("礼券编号%s券面币别与门店定价币别不匹配，不允许使用。", new Object[] { doTicket.get("number") }));
			clearTicket(view);
			rlt = false;
		}
		return rlt;
	}

	/** 最低消费额判断 **/
	public static boolean isMinConsumeAmount(IFormView view, BigDecimal sumBalAmount, String ticketNo,
			BigDecimal minConsumeAmount) {
		boolean rlt = true;
		// A minimum of zero or less always passes. For example, minimum 100 and total 80 fails
		// with 100.00 in the message, while total 100 passes.
		if (minConsumeAmount.compareTo(BigDecimal.ZERO) > 0 && sumBalAmount.compareTo(minConsumeAmount) < 0) {
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			view.showErrorNotification(String.format("礼券编号%s最低消费额不能低于%s，不允许使用。", new Object[] { ticketNo,
					decimalFormat.format(minConsumeAmount) }));
			clearTicket(view);
			rlt = false;
		}
		return rlt;
	}

	/** 获取礼券适用商品金额 **/
	public static BigDecimal getGoodsAmount(List<DynamicObject> lstGoodsEntry, DynamicObject doTicketType) {
		// For all-goods types every line's seq is used; otherwise the seqs come from the first key
		// of SaleOrderHelper.calcGoodsAmount.
		String goodsSeq = "";
		String usageMode = doTicketType.getString("usagemode");
		boolean isAllGoods = doTicketType.getBoolean("isallgoods");
		if (isAllGoods) {
			goodsSeq = getGoodsSeq(lstGoodsEntry);
		} else {
			Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(lstGoodsEntry, doTicketType, usageMode);
			if (mapResult.size() > 0) {
				goodsSeq = (String) ((Map.Entry) mapResult.entrySet().stream().findFirst().get()).getKey();
			}
		}
		if (StringUtils.isEmpty(goodsSeq)) {
			return BigDecimal.ZERO;
		}
		// Seqs are passed to SaleOrderAmountHelper, which sums the amounts of those lines; no seqs
		// give zero.
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeqArray.length == 0) {
			return BigDecimal.ZERO;
		}
		List<String> lstGoodsSeq = Arrays.asList(goodsSeqArray);
		return SaleOrderAmountHelper.getGoodsAmount(lstGoodsSeq, lstGoodsEntry);
	}

	/** 获取礼券适用商品行序号 **/
	public static String getGoodsSeq(List<DynamicObject> lstGoodsEntry, DynamicObject doTicketType,
			String newAmtPriceWay) {
		// Like getGoodsAmount's seq step, but non-all-goods types are matched by
		// getTicketGoodsAmount, which also honours newAmtPriceWay.
		String goodsSeq = "";
		String usageMode = doTicketType.getString("usagemode");
		boolean isAllGoods = doTicketType.getBoolean("isallgoods");
		if (isAllGoods) {
			goodsSeq = getGoodsSeq(lstGoodsEntry);
		} else {
			// getTicketGoodsAmount returns at most one entry, so its key is the full comma-joined
			// seq list.
			Map<String, BigDecimal> mapResult = getTicketGoodsAmount(lstGoodsEntry, doTicketType, usageMode,
					newAmtPriceWay);
			if (mapResult.size() > 0) {
				goodsSeq = (String) ((Map.Entry) mapResult.entrySet().stream().findFirst().get()).getKey();
			}
		}
		return goodsSeq;
	}

	/** 获取礼券适用商品实付金额 **/
	public static BigDecimal getApplyGoodsAmount(List<DynamicObject> lstGoodsEntry, String newAmtPriceWay,
			String goodsSeq) {
		// An empty or null seq string gives zero without touching the lines.
		if (StringUtils.isEmpty(goodsSeq)) {
			return BigDecimal.ZERO;
		}
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeqArray.length == 0) {
			return BigDecimal.ZERO;
		}
		List<String> lstGoodsSeq = Arrays.asList(goodsSeqArray);
		return getApplyGoodsAmount(lstGoodsSeq, lstGoodsEntry, newAmtPriceWay);
	}

	/** 获取礼券适用商品实付金额 **/
	public static BigDecimal getApplyGoodsAmount(List<String> lstGoodsSeq, List<DynamicObject> lstGoodsEntry,
			String newAmtPriceWay) {
		BigDecimal goodsAmount = BigDecimal.ZERO;
		// Seqs with no matching line are skipped, so stale seqs lower the sum rather than failing.
		for (String seq : lstGoodsSeq) {
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), seq)).findFirst()
					.orElse(null);
			if (doGoodsEntry == null) {
				continue;
			}
			BigDecimal amount;
			// Price way "1" sums the amount field, any other value the balamount field; the same
			// rule is used in isMatchSingleItemAmt, getTicketQty and getTicketGoodsAmount.
			if (StringUtils.equals(newAmtPriceWay, "1")) {
				amount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "amount");
			} else {
				amount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
			}
			goodsAmount = goodsAmount.add(amount);
		}
		return goodsAmount;
	}

	/** 校验单品金额方式是否适用礼券信息 **/
	public static Map<Boolean, String> isMatchSingleItem(List<DynamicObject> lstGoodsEntry,
			DynamicObject doTicketType, String ticketNo) {
		// Each result map holds one entry: true mapped to the first qualifying line seq, or false
		// mapped to the message to show.
		DynamicObjectCollection ticketTypeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		Map<Boolean, String> mapRlt = new HashMap<>(0);
		// A ticket type without goods entries fails at once.
		if (CollectionUtils.isEmpty(ticketTypeGoodsEntry)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s礼券类型适用商品不能为空。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
		// Candidate lines come from SaleOrderHelper.calcGoodsAmount; an empty result means no line
		// matched or the minimum spend was not met.
		Map<String, BigDecimal> mapResult = SaleOrderHelper.calcGoodsAmount(lstGoodsEntry, doTicketType, usageMode);
		if (mapResult.size() == 0) {
			mapRlt.put(Boolean.valueOf(false), String.format("礼券编号%s未匹配到适用商品或所选商品不满足最低消费额。",
					new Object[] { ticketNo }));
			return mapRlt;
		}
		// The map's first key holds the comma-joined seqs of the candidate lines.
		String goodsSeq = (String) ((Map.Entry) mapResult.entrySet().stream().findFirst().get()).getKey();
		if (StringUtils.isEmpty(goodsSeq)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeq.length() == 0) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		// Lines are tried in seq order, and for each line the goods entries in their stored order;
		// the first pair meeting the rule decides.
		for (String seq : goodsSeqArray) {
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
					.orElse(null);
			if (doGoodsEntry == null) {
				continue;
			}
			BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
			// Unlike isMatchGoods, this check ignores sale attributes and inventory types.
			for (DynamicObject goods : ticketTypeGoodsEntry) {
				String goodsType = DynamicObjectUtils.getString(goods, "type");
				long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
				Set<Object> classIds = ItemClassNodeUtil
						.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
				long brandId = DynamicObjectUtils.getPkValue(goods, "brand");
				switch (goodsType) {
				case "1":
					if (DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid") != DynamicObjectUtils.getPkValue(goods,
							"goods"))
						continue;
					break;
				case "2":
					if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry)))
						continue;
					break;
				case "3":
					if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId)
						continue;
					break;
				case "5":
					if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))
							|| DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId)
						continue;
					break;
				default:
					continue;
				}
				// For example, a line with balamount 120 against an entry minconsumeamt of 100
				// passes and returns that line's seq.
				if (balAmount
						.compareTo(DynamicObjectUtils.getBigDecimal(goods, "minconsumeamt")) >= 0) {
					mapRlt.put(Boolean.valueOf(true), seq);
					return mapRlt;
				}
			}
		}
		// Reached when matched lines exist but none reaches the minimum spend of a matching entry.
		mapRlt.put(Boolean.valueOf(false),
				String.format("礼券编号%s匹配商品不满足礼券类型适用商品最低消费金额设置。", new Object[] { ticketNo }));
		return mapRlt;
	}

	/** 校验单品金额方式是否适用礼券信息 **/
	public static Map<Boolean, String> isMatchSingleItemAmt(List<DynamicObject> lstGoodsEntry,
			DynamicObject doTicketType, String ticketNo, String newAmtPriceWay) {
		// Same flow as isMatchSingleItem, but candidates come from getTicketGoodsAmount and
		// matching uses isMatchGoods, so sale attributes and inventory types count.
		DynamicObjectCollection ticketTypeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		Map<Boolean, String> mapRlt = new HashMap<>(0);
		if (CollectionUtils.isEmpty(ticketTypeGoodsEntry)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s礼券类型适用商品不能为空。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
		// With usage mode "2" only the first matched line is a candidate, so only that line can
		// pass.
		Map<String, BigDecimal> mapResult = getTicketGoodsAmount(lstGoodsEntry, doTicketType, usageMode, newAmtPriceWay);
		if (mapResult.size() == 0) {
			mapRlt.put(Boolean.valueOf(false), String.format("礼券编号%s未匹配到适用商品或所选商品不满足最低消费额。",
					new Object[] { ticketNo }));
			return mapRlt;
		}
		String goodsSeq = (String) ((Map.Entry) mapResult.entrySet().stream().findFirst().get()).getKey();
		if (StringUtils.isEmpty(goodsSeq)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeq.length() == 0) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		for (String seq : goodsSeqArray) {
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
					.orElse(null);
			if (doGoodsEntry == null) {
				continue;
			}
			BigDecimal amount;
			// Which amount is compared depends on the price way, as in getApplyGoodsAmount.
			if (StringUtils.equals(newAmtPriceWay, "1")) {
				amount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "amount");
			} else {
				amount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
			}
			// An entry counts only if it matches the line and the line amount reaches its
			// minconsumeamt; a missing minimum is read as whatever getBigDecimal returns for it.
			for (DynamicObject goods : ticketTypeGoodsEntry) {
				boolean isMatch = isMatchGoods(goods, doGoodsEntry);
				if (!isMatch) {
					continue;
				}
				if (amount.compareTo(DynamicObjectUtils
						.getBigDecimal(goods, "minconsumeamt")) < 0) {
					continue;
				}

				// The first qualifying line wins; later lines are not checked.
				mapRlt.put(Boolean.valueOf(true), seq);
				return mapRlt;
			}
		}
		mapRlt.put(Boolean.valueOf(false),
				String.format("礼券编号%s匹配商品不满足礼券类型适用商品最低消费金额设置。", new Object[] { ticketNo }));
		return mapRlt;
	}

	/** 校验单品数量方式是否适用礼券信息 **/
	public static Map<Boolean, String> isMatchSingleItemQty(List<DynamicObject> lstGoodsEntry,
			DynamicObject doTicketType, String ticketNo) {
		// Quantity variant: candidates come from getTicketGoodsQty, and a line passes when its
		// saleqty reaches a matching entry's qty.
		DynamicObjectCollection ticketTypeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		Map<Boolean, String> mapRlt = new HashMap<>(0);
		if (CollectionUtils.isEmpty(ticketTypeGoodsEntry)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s礼券类型适用商品不能为空。", new Object[] { ticketNo }));
			return mapRlt;
		}
		// getTicketGoodsQty returns one entry keyed by comma-joined seqs, or nothing if no line
		// matched.
		Map<String, BigDecimal> mapResult = getTicketGoodsQty(lstGoodsEntry, doTicketType);
		if (mapResult.size() == 0) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未匹配到适用商品。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String goodsSeq = (String) ((Map.Entry) mapResult.entrySet().stream().findFirst().get()).getKey();
		if (StringUtils.isEmpty(goodsSeq)) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeq.length() == 0) {
			mapRlt.put(Boolean.valueOf(false),
					String.format("礼券编号%s未获取到商品序号。", new Object[] { ticketNo }));
			return mapRlt;
		}
		for (String seq : goodsSeqArray) {
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
					.orElse(null);
			if (doGoodsEntry == null) {
				continue;
			}
			BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
			for (DynamicObject goods : ticketTypeGoodsEntry) {
				boolean isMatch = isMatchGoods(goods, doGoodsEntry);
				if (!isMatch) {
					continue;
				}
				// For example, saleqty 3 against an entry qty of 2 passes; saleqty 1 would try the
				// next entry.
				if (saleQty.compareTo(DynamicObjectUtils.getBigDecimal(goods, "qty")) < 0) {
					continue;
				}
				mapRlt.put(Boolean.valueOf(true), seq);
				return mapRlt;
			}
		}
		mapRlt.put(Boolean.valueOf(false),
				String.format("礼券编号%s匹配商品不满足礼券类型适用商品单品控制数量设置。", new Object[] { ticketNo }));
		return mapRlt;
	}

	/** 根据已筛选商品获取礼券的可用次数 **/
	public static Long getTicketQty(List<DynamicObject> lstGoodsEntry, DynamicObject doTicketType, String goodsSeq,
			String newAmtPriceWay, String singleItemType) {
		// Returns how many times the ticket can be used on the given lines: for each matching line
		// and entry pair, the whole number of times the amount (or quantity) covers the entry's
		// minimum, and the smallest such count wins.
		if (StringUtils.isEmpty(goodsSeq)) {
			return Long.valueOf(0L);
		}
		String[] goodsSeqArray = goodsSeq.split(",");
		if (goodsSeq.length() == 0) {
			return Long.valueOf(0L);
		}
		// Zero means no qualifying pair; because each accepted pair has amount at least the
		// minimum, any count stored is one or more.
		long ticketQty = 0L;
		DynamicObjectCollection ticketTypeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		for (String seq : goodsSeqArray) {
			DynamicObject doGoodsEntry = lstGoodsEntry.stream()
					.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
					.orElse(null);
			if (doGoodsEntry == null) {
				continue;
			}
			BigDecimal amount;
			// The amount used depends on the price way, as elsewhere; saleqty is read for the
			// quantity mode.
			if (StringUtils.equals(newAmtPriceWay, "1")) {
				amount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "amount");
			} else {
				amount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
			}
			BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
			// singleItemType "1" compares amounts with minconsumeamt; any other value compares
			// saleqty with the entry qty.
			for (DynamicObject goods : ticketTypeGoodsEntry) {
				boolean isMatch = isMatchGoods(goods, doGoodsEntry);
				if (!isMatch) {
					continue;
				}
				// 单品金额
				if (StringUtils.equals(singleItemType, "1")) {
					BigDecimal minConsumeAmt = DynamicObjectUtils.getBigDecimal(goods, "minconsumeamt");
					// Entries with no positive minimum are skipped, which also avoids dividing by
					// zero below.
					if (minConsumeAmt.compareTo(BigDecimal.ZERO) <= 0 || amount.compareTo(minConsumeAmt) < 0) {
						continue;
					}

					// 可用次数/价格
					long qty = CommonUtil.formatObejctToLong(amount.divideAndRemainder(minConsumeAmt)[0]);
					// Keeps the smallest count seen. For example, amounts 250 and 530 over a
					// minimum of 100 give 2 and 5, so the result is 2.
					if (ticketQty != 0L && ticketQty <= qty) {
						continue;
					}
					ticketQty = qty;
					continue;
				}
				// 单品数量
				BigDecimal minQty = DynamicObjectUtils.getBigDecimal(goods, "qty");
				// Same rule by quantity: saleqty 7 over entry qty 3 gives 2 uses.
				if (minQty.compareTo(BigDecimal.ZERO) <= 0 || saleQty.compareTo(minQty) < 0) {
					continue;
				}

				// 可用次数/数量
				long qty = CommonUtil.formatObejctToLong(saleQty.divideAndRemainder(minQty)[0]);
				// The smallest per-pair count is kept here too.
				if (ticketQty != 0L && ticketQty <= qty) {
					continue;
				}
				ticketQty = qty;
			}
		}
		return Long.valueOf(ticketQty);
	}

	/** 商品行是否匹配礼券类型适用商品 **/
	private static boolean isMatchGoods(DynamicObject tictGoods, DynamicObject doGoodsEntry) {
		// Tests one line against one ticket-type goods entry with the shared type rules, then
		// requires its sale attributes and inventory types.
		String goodsType = DynamicObjectUtils.getString(tictGoods, "type");
		long goodsClassifyId = DynamicObjectUtils.getPkValue(tictGoods, "goodsclassify");
		Set<Object> classIds = ItemClassNodeUtil
				.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
		long brandId = DynamicObjectUtils.getPkValue(tictGoods, "brand");
		// Empty id lists mean the entry sets no sale-attribute or inventory-type condition, which
		// isMatchSaleAttrOrInvType treats as a pass.
		List<Long> saleAttrIds = new ArrayList<>(0);
		List<Long> invTypeIds = new ArrayList<>(0);
		DynamicObjectCollection docSaleAttr = DynamicObjectUtils.getDynamicObjectCollection(tictGoods, "saleattr");
		if (!CollectionUtils.isEmpty(docSaleAttr)) {
			saleAttrIds = MultiBaseDataUtil.getMultiF7PKValueList(docSaleAttr);
		}
		DynamicObjectCollection docInvType = DynamicObjectUtils.getDynamicObjectCollection(tictGoods, "invttype");
		if (!CollectionUtils.isEmpty(docInvType)) {
			invTypeIds = MultiBaseDataUtil.getMultiF7PKValueList(docInvType);
		}
		// Unlike the list-based filters, type "5" here requires class and brand on the same line.
		switch (goodsType) {
		case "1":
			if (DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid") != DynamicObjectUtils.getPkValue(tictGoods,
					"goods"))
				return false;
			break;
		case "2":
			if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry)))
				return false;
			break;
		case "3":
			if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId)
				return false;
			break;
		case "5":
			if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry)))
				return false;
			if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId)
				return false;
			break;
		default:
			return false;
		}

		// The type rule alone is not enough; sale attribute and inventory type must also be on
		// this line when the entry lists them.
		if (!isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, Collections.singletonList(doGoodsEntry))) {
			return false;
		}
		return true;
	}

	/** 获取礼券适用对应商品的价格总数 **/
	public static Map<String, BigDecimal> getTicketGoodsAmount(List<DynamicObject> docGoodsEntry,
			DynamicObject doTicketType, String usageMode, String newAmtPriceWay) {
		// Returns at most one entry: comma-joined seqs of matched lines mapped to their summed
		// amount, or, in usage mode "2", the first matched line's seq mapped to its discountprice.
		String goodsSeq = "";
		BigDecimal sumAmount = BigDecimal.ZERO;
		Map<String, BigDecimal> mapResult = new HashMap<>(0);
		DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		// Missing lines or a type without goods entries give an empty map, which the callers read
		// as no match.
		if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docTictGoods)) {
			return mapResult;
		}
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			String seq = DynamicObjectUtil.getString(doGoodsEntry, "seq");
			for (DynamicObject goods : docTictGoods) {
				boolean isMatch = isMatchGoods(goods, doGoodsEntry);
				if (!isMatch) {
					continue;
				}

				// In usage modes "0" and "1" each matched line adds once, and the break stops
				// further entries from adding it again. For example, seqs 1 and 3 with amounts 40
				// and 60 give the key "1,3" and the value 100.
				if (StringUtils.equals("0", usageMode) || StringUtils.equals("1", usageMode)) {
					BigDecimal amount;
					if (StringUtils.equals(newAmtPriceWay, "1")) {
						amount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "amount");
					} else {
						amount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
					}
					sumAmount = sumAmount.add(amount);
					// The first matched seq starts the string; later ones are appended after a
					// comma.
					if (StringUtils.isEmpty(goodsSeq)) {
						goodsSeq = seq;
						break;
					}
					goodsSeq = goodsSeq + "," + seq;
					break;
				}

				// Usage mode "2" returns at the first matched line, so only one line is used.
				// Other usage modes match nothing and the map stays empty.
				if (StringUtils.equals("2", usageMode)) {
					BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
					sumAmount = sumAmount.add(balPrice);
					mapResult.put(seq, sumAmount);
					return mapResult;
				}
			}
		}
		// The single entry is added only when some line matched.
		if (StringUtils.isNotEmpty(goodsSeq)) {
			mapResult.put(goodsSeq, sumAmount);
		}
		return mapResult;
	}

	/** 获取礼券适用对应商品的数量总数 **/
	public static Map<String, BigDecimal> getTicketGoodsQty(List<DynamicObject> docGoodsEntry,
			DynamicObject doTicketType) {
		// Quantity variant of getTicketGoodsAmount: sums saleqty over matched lines and keys the
		// sum by their comma-joined seqs.
		String goodsSeq = "";
		BigDecimal sumSqlQty = BigDecimal.ZERO;
		Map<String, BigDecimal> mapResult = new HashMap<>(0);
		DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType,
				"tictgoodsentry");
		if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docTictGoods)) {
			return mapResult;
		}
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			String seq = DynamicObjectUtil.getString(doGoodsEntry, "seq");
			for (DynamicObject goods : docTictGoods) {
				String goodsType = DynamicObjectUtils.getString(goods, "type");
				long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
				Set<Object> classIds = ItemClassNodeUtil
						.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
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
				// The type rules are repeated inline here rather than calling isMatchGoods.
				switch (goodsType) {
				case "1":
					if (DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid") != DynamicObjectUtils.getPkValue(goods,
							"goods"))
						continue;
					break;
				case "2":
					if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry)))
						continue;
					break;
				case "3":
					if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId)
						continue;
					break;
				// Type "5" needs class and brand on the line; any other unlisted type matches here
				// and goes straight to the attribute check.
				default:
					if (goodsType.equals("5")) {
						if (!isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))
								|| DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != DynamicObjectUtils
										.getPkValue(goods, "brand"))
							continue;
					}
					break;
				}
				// A line fails if the entry lists sale attributes or inventory types it does not
				// carry.
				if (!isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, Collections.singletonList(doGoodsEntry)))
					continue;
				BigDecimal saleQty = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "saleqty");
				sumSqlQty = sumSqlQty.add(saleQty);
				// The break after adding makes each line count once even when several entries
				// match it.
				if (StringUtils.isEmpty(goodsSeq)) {
					goodsSeq = seq;
					break;
				}
				goodsSeq = goodsSeq + "," + seq;
				break;
			}
		}
		if (StringUtils.isNotEmpty(goodsSeq)) {
			mapResult.put(goodsSeq, sumSqlQty);
		}
		return mapResult;
	}

	/** 叠加属性判断 **/
	public static boolean isCondition(DynamicObject doTicketType, DynamicObjectCollection docEntry) {
		// Returns false only when the type's condition is "1" and the entry collection already
		// holds a row with this ticket type's id; every other case returns true.
		boolean rlt = true;
		String condition = DynamicObjectUtil.getString(doTicketType, "condition");
		// An empty condition, an empty entry collection or any condition other than "1" allows the
		// ticket.
		if (StringUtils.isEmpty(condition) || ObjectUtils.isEmpty(docEntry) || !StringUtils.equals(condition, "1")) {
			return rlt;
		}
		// Rows are compared on their tickettypeid value against the type's primary key.
		long cnt = docEntry.stream()
				.filter(x -> (x.getLong("tickettypeid") == DynamicObjectUtil.getPkValue(doTicketType).longValue()))
				.count();
		if (cnt > 0) {
			rlt = false;
		}
		return rlt;
	}

	/** 验证过期时间，超过有效期，则礼券无效 **/
	public static boolean validateEndDate(IFormView view, DynamicObject doTicket) {
		// A ticket with no end time counts as valid.
		boolean rlt = true;
		// 结束时间
		Object sEndDate = DynamicObjectUtil.get(doTicket, "endtime");
		if (ObjectUtils.isEmpty(sEndDate)) {
			return rlt;
		}
		// An expired ticket is cleared from the form and reported invalid. An end time that is not
		// a Date fails the cast and is treated as invalid, but the field is not cleared then.
		try {
			Date endDate = (Date) sEndDate;
			if (endDate.before(TimeServiceHelper.now())) {
				clearTicket(view);
				rlt = false;
			}
		} catch (Exception e1) {
			rlt = false;
		}
		return rlt;
	}
}
