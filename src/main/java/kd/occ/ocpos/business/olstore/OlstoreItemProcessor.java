/*
 * Queries sellable items for an online store channel and shapes them into JSON for callers.
 * Listing methods build QFilters on item sale contents (enabled status, channel, sale scope
 * containing OLSTORE_SALE, plus optional name, class, brand, label and price filters), load the
 * rows, then map each row to a small JSON object. The displayed "memberprice" is swapped for the
 * online or retail price according to the channel's price way from getOnlineTakePriceWay. Detail
 * queries go through the ItemSaleContentService business service and pass through updatePriceBySys
 * for the same price swap. Coupon listings first widen a coupon's item, class, brand and label
 * entries into one item-id set.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.common.enums.OlstorePriceWayEnum;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 和item相关插件
 **/
public class OlstoreItemProcessor {
    /**
     * 日志对象
     */
    protected static final Log logger = LogFactory.getLog(OlstoreItemProcessor.class);

    /**
     * 线上销售
     */
    public static final String OLSTORE_SALE = "b";

    /**
     * 获取商品分类
     *
     * @return
     */
    public DynamicObjectCollection getItemClass() {
        // The first class-standard application record decides which classification standard to
        // use; with none the method returns null instead of querying classes.
        DynamicObjectCollection classstandardApply = getClassstandardApply();
        DynamicObject dynamicObject = CollectionUtils.isEmpty(classstandardApply) ? null : classstandardApply.get(0);
        if (dynamicObject == null) {
            return null;
        }
        // The standard's id is read through the "classstandardid.id" path and becomes the only
        // filter passed to the item class query service.
        Object classstandardid = dynamicObject.get("classstandardid.id");
        QFilter qfilter = new QFilter("standard", "=", classstandardid);

        return (DynamicObjectCollection) DispatchServiceHelper.invokeBizService(
                "bd", "gmc", "ItemClassService", "query", new Object[]{"", new QFilter[]{qfilter}});
    }

    /**
     * 获取商品分类应用
     */
    public DynamicObjectCollection getClassstandardApply() {
        // Restricts application records to platform code '2'; the result order decides which
        // record getItemClass treats as first.
        QFilter qfilter = new QFilter("applyplatform", "=", '2');
        return (DynamicObjectCollection) DispatchServiceHelper.invokeBizService(
                "occ", "ocdbd", "ClassstandardApplyService", "query", new Object[]{"", new QFilter[]{qfilter}});
    }

    /**
     * Keeps JSON items whose minmemberprice lies within [minPrice, maxPrice], both ends inclusive;
     * a bound that is not numeric is ignored. Example: min "10", max "50" keeps 10, 30 and 50 but
     * drops 9.99 and 60; min "abc", max "50" only drops items above 50.
     */
    private List<JSONObject> getJsonObjectsByPrice(String minPrice, String maxPrice, JSONArray result) {
        List<JSONObject> newlist = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            JSONObject jsonObject = result.getJSONObject(i);
            BigDecimal minMemberPrice = jsonObject.getBigDecimal("minmemberprice");
            if (NumberUtils.isNumber(minPrice)) {
                BigDecimal qFilterMinPrice = new BigDecimal(minPrice);
                if (minMemberPrice.compareTo(qFilterMinPrice) < 0) {
                    continue;
                }
            }
            if (NumberUtils.isNumber(maxPrice)) {
                BigDecimal qFilterMaxPrice = new BigDecimal(maxPrice);
                if (qFilterMaxPrice.compareTo(minMemberPrice) < 0) {
                    continue;
                }
            }
            newlist.add(jsonObject);
        }
        return newlist;
    }

    private List<JSONObject> getJsonObjectsByLableId(List<String> lableIds, JSONArray jsonList) {
        // Round-trips the array through a JSON string so the returned objects are fresh JSONObject
        // instances.
        List<JSONObject> list = JSONObject.parseArray(jsonList.toJSONString(), JSONObject.class);
        List<JSONObject> newlist = new ArrayList<>();
        List<Long> itemIds = new ArrayList<Long>(16);
        for (JSONObject jsonObject : list) {
            long itemId = Long.parseLong(jsonObject.getString("itemid"));
            itemIds.add(itemId);
        }

        // Blank label ids are skipped before parsing; the rest must parse as longs.
        long[] lables = lableIds.stream().filter(s -> !StringUtils.isEmpty(s)).mapToLong(
                Long::parseLong).toArray();
        QFilter qFilter = new QFilter("id", "in", lables);
        // Only enabled labels count, so items tagged solely by disabled labels are dropped.
        qFilter.and("enable", "=", Enable.ENABLE);
        DynamicObjectCollection query = QueryServiceHelper.query("ocdbd_item_label",
                "entryentity.item",
                qFilter.toArray());
        List<Long> itemIdsByLable = query.stream().map(m ->
                m.getLong("entryentity.item")).distinct().collect(Collectors.toList());

        // Intersects the input item ids with the items of the matching labels. Example: input
        // items [1, 2, 3] and label items [2, 3, 9] leave [2, 3].
        itemIds.retainAll(itemIdsByLable);
        // Walks the copied list rather than the id list so the result keeps the input order.
        for (JSONObject jsonObject : list) {
            if (itemIds.contains(Long.parseLong(jsonObject.getString("itemid")))) {
                newlist.add(jsonObject);
            }
        }
        return newlist;
    }

    private List<JSONObject> getJsonObjectsByBrandId(List<String> brandIds, JSONArray jsonList) {
        List<JSONObject> list = JSONObject.parseArray(jsonList.toJSONString(), JSONObject.class);
        List<JSONObject> newlist = new ArrayList<>();
        List<Long> itemIds = new ArrayList<Long>(16);
        for (JSONObject jsonObject : list) {
            long itemId = Long.parseLong(jsonObject.getString("itemid"));
            itemIds.add(itemId);
        }
        // Brand ids must all parse as longs; a malformed id throws NumberFormatException.
        List<Long> longList = new ArrayList<>(brandIds.size());
        for (String brandId : brandIds) {
            longList.add(Long.parseLong(brandId));
        }
        List<String> filterItemList = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", itemIds);
        // Loads the item info for every input item once, reading only the brand reference, and
        // keeps the ids of items whose brand key is in the requested brand list.
        DynamicObject[] items = BusinessDataServiceHelper
                .load("ocdbd_iteminfo", "itembrands", qFilter.toArray());
        for (DynamicObject item : items) {
            if (longList.contains(DynamicObjectUtil.getPkValue(item, "itembrands"))) {
                filterItemList.add(item.getPkValue().toString());
            }
        }
        // Item ids are compared as strings here, matching the primary-key strings collected above,
        // and the input order is kept.
        for (JSONObject jsonObject : list) {
            if (filterItemList.contains(jsonObject.getString("itemid"))) {
                newlist.add(jsonObject);
            }
        }
        return newlist;
    }

    /**
     * 商品详情查询
     *
     * @param customerId     机构id
     * @param itemId         商品id
     * @param appendFieldStr 商品详情需要获取的商品信息字段字符串，点+English为单位速记表达式
     * @return 商品详情json串
     */
    public JSONObject getItemDetail(String customerId, String spuId, String itemId, String appendFieldStr) {
        // The service call returns a JSON envelope with "msg" and a "data" array; updatePriceBySys
        // rewrites prices in that array using the same customer id.
        JSONObject item = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemDetail",
                new Object[]{"ocdbd_itemsalecontent", customerId, spuId, itemId, appendFieldStr});
        return updatePriceBySys(item, customerId);
    }

    /**
     * 商品详情列表查询
     *
     * @param customerId     机构id
     * @param itemIds        商品id
     * @param appendFieldStr 商品详情需要获取的商品信息字段字符串，点+English为单位速记表达式
     * @return 商品详情json串
     */
    public JSONObject queryItemListByItemIds(String customerId, String[] itemIds, String appendFieldStr) {
        // Same envelope as getItemDetail, but for several item ids at once.
        JSONObject item = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemListByItemIds",
                new Object[]{"ocdbd_itemsalecontent", customerId, itemIds, appendFieldStr});
        return updatePriceBySys(item, customerId);
    }

    /**
     * 首页商品列表查询
     *
     * @param itemIds      商品id
     * @param itemClassids 商品分类id
     * @param customerId   机构id
     * @param startPage    开始位置
     * @param pageSize     每页条数
     * @return 商品列表
     */
    public List<JSONObject> queryItemListByItemIds(List<String> itemIds, List<String> itemClassids, Long customerId, int startPage, int pageSize) {
        // Builds the home-page list query; it needs at least one item id or class id and returns
        // null when both are null or empty.
        logger.info("首页商品列表参数：商品id:" + itemIds + ",分类： " + itemClassids + ",customerId： " + customerId);
        QFilter filter = F7Utils.getEnableStatus();
        String orderByStr = "id desc";
        filter.and("channelid", "=", customerId);
        // Adds an explicit enable = "1" condition on top of the shared enabled-status filter from
        // F7Utils.
        filter.and("enable", "=", "1");
        // Sale scope holds codes as text, so a substring match on OLSTORE_SALE picks rows marked
        // for online sale.
        filter.and("salescope", "like", "%" + OLSTORE_SALE + "%");
        String selectFields = getItemListSelectFields();
        if (CollectionUtils.isEmpty(itemIds) && CollectionUtils.isEmpty(itemClassids)) {
            return null;
        }
        // With item ids given, class ids widen the match with OR: a row passes when its item is
        // listed or its class is one of the classes or their children. Example: ids ["5"], classes
        // ["3"] with child 7 gives itemid in [5] or goodsclasssid in [7, 3].
        if (itemIds != null && itemIds.size() > 0) {
            // Ids are trimmed before parsing, so " 12" works, but a non-numeric id throws.
            List<Long> itemIdCollect = itemIds.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
            QFilter infilter = new QFilter("itemid", "in", itemIdCollect);
            if (itemClassids != null && itemClassids.size() > 0) {
                List<Long> collect = itemClassids.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
                Set<Object> itemClass = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(collect));
                //子节点加上父节点，分类下不一定只出现子节点的商品
                List<Long> allCollect = new ArrayList<>(itemClass).stream().map(s -> (Long) s).collect(Collectors.toList());
                allCollect.addAll(collect);
                infilter.or("goodsclasssid", "in", allCollect);
            }
            filter.and(infilter);
        } else if (itemClassids != null && itemClassids.size() > 0) {
            List<Long> collect = itemClassids.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
            Set<Object> itemClass = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(collect));
            //子节点加上父节点，分类下不一定只出现子节点的商品
            List<Long> allCollect = new ArrayList<>(itemClass).stream().map(s -> (Long) s).collect(Collectors.toList());
            allCollect.addAll(collect);
            QFilter infilter = new QFilter("goodsclasssid", "in", allCollect);
            filter.and(infilter);
        }

        // startPage is handed to load unchanged as the start argument together with pageSize; rows
        // are ordered by id descending.
        DynamicObject[] data = BusinessDataServiceHelper.load("ocdbd_itemsalecontent", selectFields, filter.toArray(),
                orderByStr, startPage, pageSize);
        List<JSONObject> itemList = queryContentItemList(data, customerId);

        return itemList;
    }

    /**
     * 商品列表查询
     *
     * @param customerId     渠道id
     * @param itemName       商品名称
     * @param itemclassId    商品分类
     * @param orderBy        价格排序asc，desc
     * @param startPage      开始页
     * @param pageSize       每页条数
     * @param type           入口类型，initview时只返回品牌和分类
     * @param brandIds       品牌列表
     * @param LableIds       标签列表id
     * @param minPrice       最小价格
     * @param maxPrice       最大价格
     * @return 商品列表json串
     */
    public JSONArray getContentItemList(Long customerId, String itemName, String[] itemclassId, String orderBy, String startPage,
                                        String pageSize, String type, List<String> brandIds, List<String> LableIds, String minPrice, String maxPrice) {
        logger.info("商品列表参数：商品名称:" + itemName + ",分类： " + Arrays.toString(itemclassId) + ",orderBy： "
                + orderBy + ",品牌 ：" + brandIds + ",标签： " + LableIds + ",minPrice： "
                + minPrice + ",maxPrice： " + maxPrice);

        // Default order is newest id first; a valid orderBy later replaces it with price order.
        String orderByStr = "id desc";
        // The price way is looked up once and decides both the price column used for filtering and
        // sorting and the price shown in the result.
        String priceWay = getOnlineTakePriceWay(customerId);
        QFilter filter = F7Utils.getEnableStatus();
        filter.and("channelid", "=", customerId);
        filter.and("salescope", "like", "%" + OLSTORE_SALE + "%");
        if (!kd.bos.util.StringUtils.isEmpty(itemName)) {
            filter.and("name", "like", "%" + itemName + "%");
        }
        if (itemclassId != null && itemclassId.length > 0) {
            // Class ids are widened to their child classes; the combined list is parsed to longs
            // for the IN condition, so every id must be numeric.
            Set<Object> itemClass = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(Arrays.asList(itemclassId)));
            //子节点加上父节点，分类下不一定只出现子节点的商品
            List<String> collect = new ArrayList<>(itemClass).stream().map(s -> String.valueOf(s)).collect(Collectors.toList());
            collect.addAll(Arrays.asList(itemclassId));
            filter.and("goodsclasssid", "in", collect.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList()));
        }
        if (brandIds != null && !brandIds.isEmpty()) {
            filter.and("itembrands", "in", brandIds.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList()));
        }
        // Labels are resolved to item ids first, then matched against itemid.
        if (LableIds != null && !LableIds.isEmpty()) {
            Set<Long> itemsIdsByItemLabel = queryItemsIdsByItemLabel(new HashSet<>(LableIds.stream()
                    .map(s -> Long.parseLong(s.trim())).collect(Collectors.toList())));
            filter.and("itemid", "in", itemsIdsByItemLabel);
        }
        String priceName;
        // Picks the price column: onlineprice or retailprice for those price ways, otherwise
        // memberprice. Example: with the retail way, minPrice "20" becomes retailprice >= 20.
        if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
            priceName = "onlineprice";
        } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
            priceName = "retailprice";
        } else {
            priceName = "memberprice";
        }
        // Non-empty bounds are parsed with new BigDecimal, so a non-numeric bound throws
        // NumberFormatException.
        if (!StringUtils.isEmpty(minPrice)) {
            filter.and(priceName, ">=", new BigDecimal(minPrice));
        }
        if (!StringUtils.isEmpty(maxPrice)) {
            filter.and(priceName, "<=", new BigDecimal(maxPrice));
        }
        // Only "asc" or "desc" (any case, trimmed) switch ordering to the chosen price column; any
        // other value keeps "id desc".
        if (!StringUtils.isEmpty(orderBy)) {
            String direction = orderBy.trim();
            if ("asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction)) {
                orderByStr = priceName + " " + direction;
            }
        }
        String selectFields;
        // The "initview" entry only needs brand and class fields to build filter options, so it
        // selects a reduced field list.
        if ("initview".equals(type)) {
            selectFields = getItemBrandsSelectFields();
        } else {
            selectFields = getContentItemListSelectFields();
        }
        long start = System.currentTimeMillis();
        DynamicObject[] data;
        if (StringUtil.isNotBlank(startPage) && StringUtil.isNotBlank(pageSize)) {
            // Converts a 1-based page number to a row offset; pages 0 or 1 start at row 0.
            // Example: startPage "3", pageSize "20" gives offset 40 with 20 rows.
            int fromIndex = Integer.parseInt(startPage) <= 1 ? 0 : (Integer.parseInt(startPage) - 1) * Integer.parseInt(pageSize);
            data = BusinessDataServiceHelper.load("ocdbd_itemsalecontent", selectFields, filter.toArray(),
                    orderByStr, fromIndex, Integer.parseInt(pageSize));
        } else {
            // Without both paging values every matching row is loaded.
            data = BusinessDataServiceHelper.load("ocdbd_itemsalecontent", selectFields, filter.toArray());
        }

        logger.info("商品列表查询耗时统计  this.getContentItemList consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
        // Converts the mapped list into a JSONArray through a JSON string; an empty load yields an
        // empty array rather than null.
        if (data != null && data.length > 0) {
            List<JSONObject> itemList = queryContentItemListByItemIds(data, priceWay, type);
            return JSONArray.parseArray(JSON.toJSONString(itemList));
        }
        return new JSONArray();
    }


    /**
     * Collects the item ids listed in the entries of the given labels; a null or empty label set
     * gives an empty set without querying.
     */
    public Set<Long> queryItemsIdsByItemLabel(Set<Long> labelId) {
        if (labelId == null || labelId.isEmpty()) {
            return new HashSet<Long>(0);
        }
        Set<Long> itemIds = new HashSet<>();
        QFilter qfilter = new QFilter("id", "in", labelId);
        // Unlike getJsonObjectsByLableId, labels are not filtered by enable status here.
        DynamicObject[] collection = BusinessDataServiceHelper.load("ocdbd_item_label", "id,entryentity,entryentity.item", qfilter.toArray());
        for (DynamicObject itemLabel : collection) {
            DynamicObjectCollection entryEntities = itemLabel.getDynamicObjectCollection("entryentity");
            // Labels with no entries add nothing; duplicates across labels collapse because the
            // result is a set.
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }
            for (DynamicObject entryEntity : entryEntities) {
                itemIds.add(entryEntity.getLong("item.id"));
            }
        }
        return itemIds;
    }

    /**
     * 返回商品表字段
     *
     * @return
     */
    public String getContentItemListSelectFields() {
        // Fields for the full item list, including the name and brand that
        // queryContentItemListByItemIds copies out.
        String selectFields;
        selectFields = ORMUtil.appendFieldsToStr(
                new String[]{"memberprice", "retailprice", "onlineprice", "sellingprice", "barcodeid",
                        "itemid.id", "name", "itembrands.id", "itembrands.name"});
        return selectFields;
    }

    /**
     * 返回商品表字段
     *
     * @return
     */
    private String getItemListSelectFields() {
        // Fields used by the home-page and coupon lists; the item name comes from the linked item
        // ("itemid.name").
        String selectFields;
        selectFields = ORMUtil.appendFieldsToStr(
                new String[]{"memberprice", "retailprice", "onlineprice", "sellingprice", "barcodeid", "itemid.id", "itemid.name"});
        return selectFields;
    }

    /**
     * 返回商品表字段
     *
     * @return
     */
    public String getItemBrandsSelectFields() {
        String selectFields;
        // Brand and class id/name only, matching the fields copied in the "initview" branch of
        // queryContentItemListByItemIds.
        selectFields = ORMUtil.appendFieldsToStr(
                new String[]{"itembrands.id", "itembrands.name", "goodsclasssid.id", "goodsclasssid.name"});
        return selectFields;
    }

    /**
     * list集合
     *
     * @param data
     * @param customerId
     * @return
     */
    public List<JSONObject> queryContentItemList(DynamicObject[] data, Long customerId) {
        // Price way is resolved from the channel; the loop then fills "memberprice" with the
        // member price unless the way selects online or retail price.
        String priceWay = getOnlineTakePriceWay(customerId);
        List<JSONObject> list = new ArrayList<>(20);
        Long start = System.currentTimeMillis();
        // Thumbnails are fetched in one query for all rows instead of one per item.
        Map<Long, String> itemThumbnailMap = getItemThumbnailMap(data);
        logger.info("商品列表查询耗时统计  this.getItemThumbnailMap consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
        for (DynamicObject object : data) {
            JSONObject jsonObject = new JSONObject();
            // "itemid.id" is the key used both in the JSON and for the thumbnail lookup.
            jsonObject.put("itemid", object.getString("itemid.id"));
            jsonObject.put("memberprice", object.getString("memberprice"));
            if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
                jsonObject.put("memberprice", object.getString("onlineprice"));
            } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
                jsonObject.put("memberprice", object.getString("retailprice"));
            }
            jsonObject.put("itemname", object.getString("itemid.name"));
            // Items with no item info row get a null thumbnail.
            jsonObject.put("thumbnail", itemThumbnailMap.get(object.getLong("itemid.id")));
            jsonObject.put("barcodeid", object.getString("barcodeid.id"));
            list.add(jsonObject);
        }
        return list;
    }

    /**
     * 获取商品图片
     *
     * @param data
     * @return
     */
    private Map<Long, String> getItemThumbnailMap(DynamicObject[] data) {
        // Builds an item-id to thumbnail map with one query on item info keyed by the ids in the
        // rows; duplicate ids in the rows are harmless because the query returns each item once.
        List<Long> itemIds = Arrays.asList(data).stream().map(r -> r.getLong("itemid.id")).collect(Collectors.toList());
        QFilter contentFilter = new QFilter("id", "in", itemIds);
        Map<Long, String> map = new HashMap<>(20);
        DynamicObjectCollection items = QueryServiceHelper.query("ocdbd_iteminfo", "id,thumbnail",
                contentFilter.toArray());
        for (DynamicObject item : items) {
            map.put(item.getLong("id"), item.getString("thumbnail"));
        }
        return map;
    }

    /**
     * 返回需要的字段
     *
     * @param data
     * @return
     */
    public List<JSONObject> queryContentItemListByItemIds(DynamicObjectCollection data, String priceWay) {
        // Variant for query results that already carry "itemid.thumbnail" and a plain "barcodeid",
        // so no extra thumbnail query is made; the caller must select those fields.
        List<JSONObject> list = new ArrayList<>();
        for (DynamicObject object : data) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemid", object.getString("itemid.id"));
            // memberprice is written first and overwritten only for the online or retail price
            // ways, so any other way keeps the member price.
            jsonObject.put("memberprice", object.getString("memberprice"));
            if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
                jsonObject.put("memberprice", object.getString("onlineprice"));
            } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
                jsonObject.put("memberprice", object.getString("retailprice"));
            }
            jsonObject.put("itemname", object.getString("itemid.name"));
            jsonObject.put("thumbnail", object.getString("itemid.thumbnail"));
            jsonObject.put("barcodeid", object.getString("barcodeid"));
            list.add(jsonObject);
        }
        return list;
    }

    /**
     * 获取各门店配置为online是的线上取价方式
     *
     * @param branchId 渠道ID
     * @return
     */
    public String getOnlineTakePriceWay(long branchId) {
        // The price way is a system parameter resolved by the sales organisation that owns the
        // channel together with the channel itself.
        long orgId = OlstoreInventoryHelper.getSaleOrgIdByChannelId(branchId);
        return SystemParamUtil.getOnlineTakePriceWay(orgId, branchId);
    }

    /**
     * For a "success" envelope, rewrites each data entry's min, max and current member prices with
     * the online or retail values chosen by the price way; for other ways or messages the item is
     * returned unchanged. Example: with the online way, minonlineprice 8 replaces minmemberprice.
     */
    private JSONObject updatePriceBySys(JSONObject item, String customerId) {
        if (item.getString("msg").equals("success")) {
            JSONArray data = item.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                // customerId must parse as a long here, since it is converted for the price-way
                // lookup.
                String priceWay = getOnlineTakePriceWay(Long.parseLong(customerId));
                if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
                    jsonObject.put("minmemberprice", jsonObject.getBigDecimal("minonlineprice"));
                    jsonObject.put("maxmemberprice", jsonObject.getBigDecimal("maxonlineprice"));
                    jsonObject.put("memberprice", jsonObject.getBigDecimal("onlineprice"));
                } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
                    jsonObject.put("minmemberprice", jsonObject.getBigDecimal("minretailprice"));
                    jsonObject.put("maxmemberprice", jsonObject.getBigDecimal("maxretailprice"));
                    jsonObject.put("memberprice", jsonObject.getBigDecimal("retailprice"));
                }
            }
        }
        return item;
    }

    /**
     * 获取规格名称
     */
    public DynamicObject getSpuMapName(long itemId, long auxptyId) {
        // Both conditions refer to the spec map entry fields, matching an SPU whose spec map links
        // this item and auxiliary property, and only the spec map name is selected.
        QFilter filter = new QFilter("entryentity_specmap.itemid", "=", itemId);
        filter.and("entryentity_specmap.auxptyid", "=", auxptyId);
        return QueryServiceHelper
                .queryOne("ocdbd_spu",
                        "entryentity_specmap.spumapname",
                        filter.toArray());
    }

    public JSONObject queryItemDetailByBarcode(String customerId, String barcode, String appendFieldStr) {
        // Passes "0" in the SPU id position so the service looks the item up by barcode.
        JSONObject item = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemDetailByBarcode",
                new Object[]{"ocdbd_itemsalecontent", customerId, "0", barcode, appendFieldStr});
        return updatePriceBySys(item, customerId);
    }

    /**
     * 判断商品是否可线上销售
     */

    public boolean isOlstoreSale(Long customerId, Long barcode, Long itemId) {
        // Returns true only when an enabled sale content row exists for this channel, item and
        // barcode and its sale scope contains OLSTORE_SALE; no row gives false.
        QFilter filter = F7Utils.getEnableStatus();
        filter.and("channelid", "=", customerId);
        filter.and("itemid", "=", itemId);
        filter.and("barcodeid", "=", barcode);
        DynamicObject query = QueryServiceHelper.queryOne("ocdbd_itemsalecontent", "salescope", filter.toArray());
        if (query != null && query.getString("salescope").contains(OLSTORE_SALE)) {
            return true;
        }
        return false;
    }

    /**
     * 指定商品类型的惠券首页查询
     *
     * @param ticketType
     * @param customerId
     * @param keyword
     * @param page
     * @param pageSize
     * @return
     */
    public List<JSONObject> getTicketItemList(DynamicObject ticketType, long customerId, String keyword, int page, int pageSize) {
        // Lists items usable with a coupon type, filtered by channel, online sale scope and an
        // optional name keyword.
        String orderByStr = "id desc";
        QFilter filter = F7Utils.getEnableStatus();
        filter.and("channelid", "=", customerId);
        filter.and("salescope", "like", "%" + OLSTORE_SALE + "%");
        if (!kd.bos.util.StringUtils.isEmpty(keyword)) {
            filter.and("name", "like", "%" + keyword + "%");
        }
        // A coupon not for all goods that resolves to no items matches no item.
        boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
        if (!isAllGoods) {
            // For coupons limited to certain goods, the resolved item ids become an IN condition.
            HashSet<Long> itemListByTicketType = this.getItemListByTicketType(ticketType);
            if (itemListByTicketType != null && itemListByTicketType.size() > 0) {
                filter.and("itemid", "in", itemListByTicketType);
            } else {
                return null;
            }
        }
        String selectFields = getItemListSelectFields();
        // page is passed straight to load as the start argument; an empty load returns null rather
        // than an empty list.
        DynamicObject[] data = BusinessDataServiceHelper.load("ocdbd_itemsalecontent", selectFields, filter.toArray(),
                orderByStr, page, pageSize);
        if (data != null && data.length > 0) {
            // Reuses the home-page mapping, so prices follow the same channel price way.
            return queryContentItemList(data, customerId);
        }
        return null;
    }


    /**
     * 返回需要的字段
     *
     * @param data
     * @return
     */
    public List<JSONObject> queryContentItemListByItemIds(DynamicObject[] data, String priceWay, String type) {
        // In "initview" mode only brand and class id/name pairs are copied, since those rows were
        // loaded without item or price fields; duplicates are not removed here.
        List<JSONObject> list = new ArrayList<>(20);
        if ("initview".equals(type)) {
            for (DynamicObject object : data) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("itembrands.id", object.getString("itembrands.id"));
                jsonObject.put("itembrands.name", object.getString("itembrands.name"));
                jsonObject.put("goodsclasssid.id", object.getString("goodsclasssid.id"));
                jsonObject.put("goodsclasssid.name", object.getString("goodsclasssid.name"));
                list.add(jsonObject);
            }

        } else {
            Long start = System.currentTimeMillis();
            // The thumbnail query is made only in the full branch, where item ids were selected.
            Map<Long, String> itemThumbnailMap = getItemThumbnailMap(data);
            logger.info("商品列表查询耗时统计  this.getItemThumbnailMap consumes " + (System.currentTimeMillis() - start) + " 毫秒。");
            for (DynamicObject object : data) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("itemid", object.getString("itemid.id"));
                jsonObject.put("memberprice", object.getString("memberprice"));
                if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
                    jsonObject.put("memberprice", object.getString("onlineprice"));
                } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
                    jsonObject.put("memberprice", object.getString("retailprice"));
                }
                jsonObject.put("itemname", object.getString("itemid.name"));
                jsonObject.put("thumbnail", itemThumbnailMap.get(object.getLong("itemid.id")));
                // Also copies brand id and name so the caller can show brand information with each
                // item.
                jsonObject.put("barcodeid", object.getString("barcodeid.id"));
                jsonObject.put("itembrands.id", object.getString("itembrands.id"));
                jsonObject.put("itembrands.name", object.getString("itembrands.name"));
                list.add(jsonObject);
            }
        }

        return list;
    }


    /**
     * Unions the coupon's goods entries resolved four ways (direct items, classes, brands, labels)
     * into one set, so an item reached by several routes appears once.
     */
    public HashSet<Long> getItemListByTicketType(DynamicObject ticketType) {
        //查询惠券指定的商品
        DynamicObjectCollection goodsList = DynamicObjectUtil.getDynamicObjectCollection(ticketType, "tictgoodsentry");
        HashSet<Long> goodsIdList = new HashSet<>();
        // A coupon with no goods entries yields an empty set, which getTicketItemList treats as no
        // matching items.
        if (!CollectionUtils.isEmpty(goodsList)) {
            List<Long> itemId = OlstoreItemHelper.getItemId(goodsList);
            List<Long> itemIdByItemClass = OlstoreItemHelper.getItemIdByItemClass(goodsList);
            List<Long> itemIdByItemBrand = OlstoreItemHelper.getItemIdByItemBrand(goodsList);
            List<Long> itemIdByItemLabel = OlstoreItemHelper.getItemIdByItemLabel(goodsList);
            // Each helper result is added only when non-null and non-empty, so one route yielding
            // nothing does not affect the others.
            if (itemId != null && itemId.size() > 0) {
                goodsIdList.addAll(itemId);
            }
            if (itemIdByItemClass != null && itemIdByItemClass.size() > 0) {
                goodsIdList.addAll(itemIdByItemClass);
            }
            if (itemIdByItemBrand != null && itemIdByItemBrand.size() > 0) {
                goodsIdList.addAll(itemIdByItemBrand);
            }
            if (itemIdByItemLabel != null && itemIdByItemLabel.size() > 0) {
                goodsIdList.addAll(itemIdByItemLabel);
            }

        }
        return goodsIdList;
    }

}
