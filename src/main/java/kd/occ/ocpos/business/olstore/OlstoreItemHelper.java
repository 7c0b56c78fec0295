/*
 * Static entry point for online-store item queries. Most methods pass straight through to one
 * shared OlstoreItemProcessor. The code written here builds brand and label menus: it takes the
 * items a channel sells and narrows them by item class, brand or label. It also pulls item ids out
 * of coupon-scope entry rows, reading a numeric type code on each row. Other methods read a member
 * price from the item detail JSON, and private helpers check the result of a
 * distribution-warehouse lookup.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OlstoreItemHelper {
	/**
	 * One processor instance is shared by every static method of this class.
	 */
	private static final OlstoreItemProcessor processer = new OlstoreItemProcessor();
	protected static final Log logger = LogFactory.getLog(OlstoreItemHelper.class);

	/**
	 * 获取商品分类列表
	 */
	public static DynamicObjectCollection getItemClass() {
		return processer.getItemClass();
	}

	/**
	 * 获取商品分类标准
	 */
	public static DynamicObjectCollection getClassstandardApply() {
		return processer.getClassstandardApply();
	}

	/**
	 * 商品详细信息
	 *
	 * @param customerId 客户ID
	 * @param spuId      spuId
	 * @param itemId     EntityPk
	 * @return 商品详细Json
	 */
	public static JSONObject getItemDetail(String customerId, String spuId, String itemId, String appendFieldStr) {
		return processer.getItemDetail(customerId, spuId, itemId, appendFieldStr);
	}

	/**
	 * 批量查询商品详细信息
	 *
	 * @param customerId 客户ID
	 * @param itemIds    EntityPk
	 * @return 商品详细Json
	 */
	public static JSONObject queryItemListByItemIds(String customerId, String[] itemIds, String appendFieldStr) {
		return processer.queryItemListByItemIds(customerId, itemIds, appendFieldStr);
	}

	/**
	 * 根据商品id查询商品信息
	 * 
	 * @param itemids      商品id
	 * @param itemClassids 商品分类id
	 * @param customerId   客户id
	 */
	public static List<JSONObject> queryItemListByItemIds(List<String> itemids, List<String> itemClassids,
			Long customerId, int startPage, int pageSize) {
		return processer.queryItemListByItemIds(itemids, itemClassids, customerId, startPage, pageSize);
	}

	/**
	 * 商品列表查询(商品展示页面)
	 *
	 * @param customerId 客户ID
	 * @param itemName   商品名称
	 * @param orderBy    排序字段
	 * @param startPage  开始页索引
	 * @param pageSize   分页大小
	 * @return 商品列表
	 */
	public static JSONArray getItemList(String customerId, String itemName, String[] itemclassId, String orderBy,
			String startPage, String pageSize, String type, List<String> brandIds, List<String> LableIds,
			String minPrice, String maxPrice) {
		return processer.getContentItemList(Long.parseLong(customerId), itemName, itemclassId, orderBy, startPage,
				pageSize, type, brandIds, LableIds, minPrice, maxPrice);
	}

	/**
	 * Looks up item detail with extra unit, barcode, auxiliary-property and material fields
	 * attached. It returns memberprice from the first data row. It returns zero when the lookup
	 * gives null, msg is not "success", or data is empty. It returns null if that row has no
	 * memberprice.
	 */
	public static BigDecimal getItemPriceByPublish(long customerId, long itemId, long spuId) {
		BigDecimal price = BigDecimal.ZERO;
		// Each key is a field path on the item or barcode and each value is a name. The map is
		// serialized to JSON and passed as appendFieldStr to the detail query.
		HashMap<String, String> map = new HashMap<>();
		map.put("itemid.baseunit", "baseunitid");
		map.put("barcodeid.unit", "unitid");
		map.put("barcodeid.auxpty", "auxptyid");
		map.put("barcodeid.materiel", "materielid");
		map.put("itemid.retailunit", "retailunit");
		map.put("itemid.shorttitle", "shorttitle");
		map.put("barcodeid.id", "barcodeid");
		String appendFieldStr = SerializationUtils.toJsonString(map);
		JSONObject itemJson = processer.getItemDetail(customerId + "", spuId + "", itemId + "", appendFieldStr);
		if (itemJson != null && itemJson.get("msg").equals("success")) {
			JSONArray dataList = itemJson.getJSONArray("data");
			if (!dataList.isEmpty()) {
				price = dataList.getJSONObject(0).getBigDecimal("memberprice");
			}
		}
		return price;
	}

	public static DynamicObject getSpuMapName(long itemId, long auxptyId) {
		return processer.getSpuMapName(itemId, auxptyId);
	}

	/**
	 * 品牌菜单展示
	 * 
	 * @param branchId    渠道id
	 * @param itemClassId 商品分类id
	 */
	public static List<DynamicObject> queryItemBrand(long branchId, long itemClassId) {
		// Starts from the items the channel sells. When itemClassId is non-zero, it keeps only
		// items in that class. It then loads each item on its own to read its brand and collects
		// the distinct non-zero brand ids. Brand records that fail to load are skipped.
		List<Long> itemList = queryItemByBranchId(branchId);
		if (itemClassId != 0) {
			List<Long> index = queryItemByItemClassId(itemClassId);
			// retainAll keeps duplicates in itemList, so an item listed once per barcode row is
			// loaded more than once. The brand set still removes repeated brands.
			itemList.retainAll(index);
		}
		Set<Long> brandSet = new HashSet<Long>();
		List<DynamicObject> result = new ArrayList<>();
		for (long itemId : itemList) {
			DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo", "itembrands");
			long brandId = DynamicObjectUtil.getPkValue(item, "itembrands");
			if (brandId != 0) {
				brandSet.add(brandId);
			}
		}
		for (Long id : brandSet) {
			DynamicObject brand = BusinessDataServiceHelper.loadSingle(id, "mdr_item_brand");
			if (brand != null) {
				result.add(brand);
			}
		}
		return result;
	}

	/**
	 * 商品标签菜单展示
	 * 
	 * @param branchId    渠道id
	 * @param itemClassId 商品分类id
	 * @param itemBrandId 商品品牌
	 */
	public static List<DynamicObject> queryItemLable(long branchId, long itemClassId, long itemBrandId) {
		// Each non-zero filter narrows the channel's items: class first, then brand, each by
		// intersection. The label query then matches labels whose entry rows reference any
		// remaining item.
		List<Long> itemList = queryItemByBranchId(branchId);
		if (itemClassId != 0) {
			List<Long> indexList = queryItemByItemClassId(itemClassId);
			itemList.retainAll(indexList);
		}
		if (itemBrandId != 0) {
			List<Long> indexList = queryItemByItemBrandId(itemBrandId);
			itemList.retainAll(indexList);
		}

		QFilter qFilter = new QFilter("entryentity.item", "in", itemList);

		DataSet itemLableDataSet = QueryServiceHelper.queryDataSet(OlstoreItemHelper.class.getName(),
				"ocdbd_item_label", "id", qFilter.toArray(), null);

		DynamicObjectCollection itemLableDyoCollection = ORM.create().toPlainDynamicObjectCollection(itemLableDataSet);

		// Zero ids are dropped before the full label objects are loaded in one batch through the
		// entity type.
		DynamicObject[] itemLables = BusinessDataServiceHelper.load(
				itemLableDyoCollection.stream().filter(s -> s.getLong("id") != 0).map(s -> s.getLong("id")).toArray(),
				EntityMetadataCache.getDataEntityType("ocdbd_item_label"));

		return new ArrayList<DynamicObject>(Arrays.asList(itemLables));
	}

	/**
	 * Same label lookup as queryItemLable, but on a caller-supplied item list with no channel,
	 * class or brand narrowing.
	 */
	public static List<DynamicObject> queryItemLableByItemList(List<Long> itemList) {
		QFilter qFilter = new QFilter("entryentity.item", "in", itemList);

		DataSet itemLableDataSet = QueryServiceHelper.queryDataSet(OlstoreItemHelper.class.getName(),
				"ocdbd_item_label", "id", qFilter.toArray(), null);

		DynamicObjectCollection itemLableDyoCollection = ORM.create().toPlainDynamicObjectCollection(itemLableDataSet);

		DynamicObject[] itemLables = BusinessDataServiceHelper.load(
				itemLableDyoCollection.stream().filter(s -> s.getLong("id") != 0).map(s -> s.getLong("id")).toArray(),
				EntityMetadataCache.getDataEntityType("ocdbd_item_label"));

		return new ArrayList<DynamicObject>(Arrays.asList(itemLables));
	}

	/**
	 * Returns the ids of every ocdbd_iteminfo whose itembrands equals the given brand.
	 */
	private static List<Long> queryItemByItemBrandId(long itemBrandId) {
		QFilter qFilter = new QFilter("itembrands", "=", itemBrandId);
		DynamicObjectCollection items = QueryServiceHelper.query("ocdbd_iteminfo", "id", qFilter.toArray());
		return items.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 根据渠道、币种等条件获取商品
	 * 
	 * @param branchId 渠道id
	 */
	private static List<Long> queryItemByBranchId(long branchId) {
		// Keeps sale-content rows for the channel that meet all of these: non-zero retail price,
		// the channel's currency, enabled row, enabled item with status C, and barcode with status
		// C. It adds one item id per matching row. An item with several qualifying barcodes
		// therefore shows up several times.
		List<Long> result = new ArrayList<>();
		QFilter filter = new QFilter("channelid", "=", branchId);
		filter.and("retailprice", "!=", BigDecimal.ZERO);
		DynamicObject channel = BusinessDataServiceHelper.loadSingle(branchId, "ocdbd_channel");
		// The channel is loaded so its currency id can be read; prices in other currencies are
		// left out.
		filter.and("currencyid", "=", channel.getDynamicObject("currency").getLong("id"));
		filter.and("enable", "=", "1");
		filter.and("itemid.status", "=", "C");
		filter.and("itemid.enable", "=", "1");
		filter.and("barcodeid.status", "=", "C");
		String selectFields = ORMUtil.appendFieldsToStr(new String[] { "itemid", "barcodeid" });
		DynamicObjectCollection data = QueryServiceHelper.query("ocdbd_itemsalecontent", selectFields,
				filter.toArray());
		if (data == null || data.isEmpty()) {
			return result;
		}
		for (DynamicObject item : data) {
			long itemId = DynamicObjectUtils.getLong(item, "itemid");
			result.add(itemId);
		}
		return result;
	}

	/**
	 * 根据商品分类获取商品
	 * 
	 * @param itemClassId
	 */
	private static List<Long> queryItemByItemClassId(long itemClassId) {
		// The class utility returns ids as plain Objects. Each is parsed through toString into a
		// Long, and the set removes duplicates before the list is built.
		Set<Object> objs = ItemClassUtil.queryAllItemsByClasses(Collections.singleton(itemClassId));
		if (objs == null || objs.isEmpty()) {
			return new ArrayList<>();
		}
		Set<Long> items = new HashSet<>(objs.size());
		for (Object item : objs) {
			items.add(Long.parseLong(item.toString()));
		}
		return new ArrayList<>(items);
	}

	/**
	 * 根据商品标签获取商品
	 * 
	 * @param branchId 渠道ID
	 * @param itemLableId
	 */
	@SuppressWarnings("unused")
	private static List<Long> queryItemByItemLable(long branchId, long itemLableId) {
		// Takes the channel's salable items and keeps only those carrying the label. If the label
		// has no items, it returns an empty list without intersecting.
		List<Long> itemList = queryItemByBranchId(branchId);
		Set<Object> objs = PosItemUtil.queryItemsIdsByItemLabel(Collections.singleton(itemLableId));
		if (objs == null || objs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Long> items = new ArrayList<>(objs.size());
		for (Object item : objs) {
			items.add(Long.parseLong(item.toString()));
		}
		itemList.retainAll(items);
		return itemList;
	}

	/**
	 * Asks the "drp"/"ocic" shared inventory service for distribution-warehouse matches.
	 * checkInventory judges only the first result. When that check gives a message, this returns
	 * null. Otherwise it returns the first result's invdetailinfolist, or null if that key is
	 * absent.
	 */
	private static List<JSONObject> queryInventory() {
		List<JSONObject> inventoryDetailInfoList = null;
		List<JSONObject> jsonParams = null;

		// 查询配送仓信息
		List<JSONObject> inventoryAvaliableList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("drp",
				"ocic", "SharedInventoryService", "matchDistributionWarehouse", new Object[] { jsonParams });

		// 判断仓库是否存在，获取库存
		String tip = checkInventory(inventoryAvaliableList);
		if (StringUtils.isNotEmpty(tip)) {
			return null;
		}
		// This walks the entry set to find the key, so it acts like a get on invdetailinfolist in
		// the first result.
		for (Map.Entry<String, Object> inventorySet : inventoryAvaliableList.get(0).entrySet()) {
			if ("invdetailinfolist".equals(inventorySet.getKey())) {
				inventoryDetailInfoList = (List<JSONObject>) inventorySet.getValue();
				break;
			}
		}
		return inventoryDetailInfoList;
	}

	// 判断仓库是否存在
	private static String checkInventory(List<? extends JSONObject> inventoryAvaliableList) {
		String tip = null;
		if (inventoryAvaliableList == null || inventoryAvaliableList.isEmpty()
				|| StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus"))
						&& "2".equals(inventoryAvaliableList.get(0).getString("invstatus"))) {
			tip = "该商品门店库存不足，请选择预订或者负卖政策、或查询中心仓是否有库存";
		} else if (StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus"))
				&& "3".equals(inventoryAvaliableList.get(0).getString("invstatus"))) {
			tip = "该商品为配送，普通商品，请先维护库存共享规则";
		}
		return tip;
	}

	// 商品条码查询相关接口
	/**
	 * 商品详细信息
	 *
	 * @param customerId 客户ID
	 * @param barcode    商品条码
	 * @return 商品详细Json
	 */
	public static JSONObject queryItemDetailByBarcode(String customerId, String barcode, String appendFieldStr) {
		return processer.queryItemDetailByBarcode(customerId, barcode, appendFieldStr);
	}

	/**
	 * Rows with type 3 or 5 and a positive brand_id give brand ids. The method returns enabled
	 * items with status C under those brands, newest id first. It returns null rather than an
	 * empty list when no row qualifies.
	 */
	public static List<Long> getItemIdByItemBrand(DynamicObjectCollection entryDynColl) {
		List<Long> itemBrandIds = entryDynColl.stream()
				.filter(item -> item.getLong("brand_id") > 0
						&& (item.getInt("type") == 3 || item.getInt("type") == 5))
				.map(item -> item.getLong("brand_id")).collect(Collectors.toList());

		if (!CollectionUtils.isEmpty(itemBrandIds)) {
			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("itembrands", "in", itemBrandIds));

			DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray(),
					" id desc ");
			List<Long> itemIds = itemDynColl.stream().map(item -> item.getLong("id"))
					.collect(Collectors.toList());
			return itemIds;
		} else {
			return null;
		}
	}

	/**
	 * Rows with type 2 or 5 and a positive goodsclassify_id give class ids. These are kept as raw
	 * objects in a set, so repeated classes collapse.
	 */
	public static List<Long> getItemIdByItemClass(DynamicObjectCollection entryDynColl) {
		Set<Object> itemClassIds = entryDynColl.stream()
				.filter(item -> item.getLong("goodsclassify_id") > 0
						&& (item.getInt("type") == 2 || item.getInt("type") == 5))
				.map(item -> item.get("goodsclassify_id")).collect(Collectors.toSet());
		logger.info("订单确认礼券商品分类id：" + itemClassIds);

		if (!CollectionUtils.isEmpty(itemClassIds)) {
			// The selected classes are added to the set returned for their child classes. For
			// example, selecting classes {A} whose children are {B, C} gives the query filter {A,
			// B, C}.
			Set<Object> itemClass = ItemClassNodeUtil.queryChildItemClass(itemClassIds);
			itemClass.addAll(itemClassIds);
			logger.info("订单确认礼券Child商品分类id：" + itemClass);

			// Class ids may come back as different numeric types, so each goes through String to
			// become a Long before building the "in" filter.
			List<Long> collect = itemClass.stream().map(r -> Long.valueOf(String.valueOf(r)))
					.collect(Collectors.toList());

			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("itemclassentity.goodsclasssid", "in", collect));

			DynamicObjectCollection itemDynColl = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray(),
					" id desc ");
			List<Long> itemIds = itemDynColl.stream().map(item -> item.getLong("id"))
					.collect(Collectors.toList());

			logger.info("订单确认礼券商品id：" + itemIds);
			return itemIds;
		} else {
			// As with brands, the result is null rather than empty when no row has a class id.
			return null;
		}
	}

	/**
	 * Rows with type 4 or 5 and a positive itemlabel_id give label ids, which are de-duplicated
	 * into a set. Unlike the brand and class variants, there is no empty check, so the processor
	 * handles an empty label set itself.
	 */
	public static List<Long> getItemIdByItemLabel(DynamicObjectCollection entryDynColl) {
		List<Long> itemLabelIds = entryDynColl.stream()
				.filter(item -> item.getLong("itemlabel_id") > 0
						&& (item.getInt("type") == 4 || item.getInt("type") == 5))
				.map(item -> item.getLong("itemlabel_id"))
				.collect(Collectors.toList());

		Set<Long> itemsIdsByItemLabel = processer.queryItemsIdsByItemLabel(new HashSet<>(itemLabelIds));
		return new ArrayList<>(itemsIdsByItemLabel);
	}

	/**
	 * Type 1 marks a single-item row. Here type is compared as the string "1", while the other
	 * extractors read it with getInt. The resulting list is never null and may repeat ids.
	 */
	public static List<Long> getItemId(DynamicObjectCollection entryDynColl) {
		return entryDynColl.stream()
				.filter(item -> item.getLong("goods_id") > 0 && "1".equals(item.getString("type")))
				.map(item -> item.getLong("goods_id")).collect(Collectors.toList());
	}

	public static boolean isOlstoreSale(Long customerId, Long barcode, Long itemId) {
		return processer.isOlstoreSale(customerId, barcode, itemId);
	}

	// 获取商品列表
	public static List<JSONObject> getTicketItemList(DynamicObject ticketType, long customerId, String keyword, int page,
			int pageSize) {
		return processer.getTicketItemList(ticketType, customerId, keyword, page, pageSize);
	}

	/**
	 * 金额券选择品
	 * 
	 * @param ticketType
	 */
	public static HashSet<Long> getItemListByTicketType(DynamicObject ticketType) {
		return processer.getItemListByTicketType(ticketType);
	}
}
