/*
 * Reads and writes the online-store records: the single settings record, audit stamps, display
 * windows, scroll images, item recommendations and customer lookups. Each read goes through the
 * platform query and load helpers. Item detail, list and price data come from OlstoreItemHelper,
 * OlstoreInventoryHelper and SystemParamUtil. buildBaseFilter supplies the shared "audited,
 * enabled and active now" condition to both getOlsScrollImage and getItemRecom. Each of those
 * tries the customer's own records first and falls back to all-store records only when the first
 * query returns nothing. getItemRecomList builds on getItemRecom and then expands the
 * recommendation entries into item JSON.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.ControlModeEnum;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocpos.common.enums.OlstorePriceWayEnum;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.StringUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * Has no instance fields, only the static logger, so one instance can serve any number of calls.
 */
public class OlstoreConfigProcessor {
    /**
     * Only the spu item lookup in this class writes to it.
     */
    protected static Log logger = LogFactory.getLog(OlstoreConfigProcessor.class);

    /**
     * The settings are a single record fixed at id 1. On the first call it is created with
     * defaults and saved. It is then always reloaded from storage, so callers get the persisted
     * copy even right after creation.
     */
    public DynamicObject getOlstoreConfig() {
        if (!QueryServiceHelper.exists("ocpos_olstoreconfig", 1L)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocpos_olstoreconfig");
            DynamicObject data = new DynamicObject(entityType);
            data.set("id", 1L);
            data.set("number","ols001");
            data.set("name", "线上门店");
            data.set("template", "1");
            data.set("creatorid", UserUtil.getUserID());
            data.set("createtime", new Date());
            data.set("status", "A");
            data.set("distancestore", 5.0);
            data.set("autocanceldate", 30);
            DynamicObject[] saveData = new DynamicObject[]{data};
            SaveServiceHelper.save(saveData);
        }
        return BusinessDataServiceHelper.loadSingle(1L, "ocpos_olstoreconfig");
    }

    /**
     * 保存审核人，审核日期
     * @param entityId
     * @param ids
     */
    public void saveAuditInfo(String entityId,List<Object> ids) {
        // Writes the approver (the current user) and the approval time (server now) straight into
        // the entity's table with one SQL UPDATE, without an entity save. The table name comes
        // from the entity metadata alias.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String tableName = entityType.getAlias();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET FAPPROVERID = ").append(UserUtil.getUserID());
        sql.append(" ,FAPPROVEDATE = ' ").append(DateUtil.getDateTimeFormat(TimeServiceHelper.now()));
        sql.append(" ' WHERE FID IN ( ");
        // Adds one placeholder per id, so three ids give "?,?,?". The values are bound in list
        // order from ids.toArray().
        sql.append(ids.stream().map(id -> "?").collect(Collectors.joining(",")));
        sql.append(")");
        // Routes the statement by the entity's own DB route key, so the update runs against the
        // database that holds that entity.
        DB.update(new DBRoute(entityType.getDBRouteKey()),sql.toString(),ids.toArray());
    }

    /**
     * 检查橱窗里面是否已经存在
     * @param customerIds
     * @param startTime
     * @param endTime
     * @param id
     */
    public String checkWindowSingle(Object id,List<String> customerIds, Date startTime, Date endTime){
        // Customer ids arrive as strings and are trimmed and parsed to Long. A non-numeric id
        // throws NumberFormatException before any query runs.
        QFilter filter = new QFilter("customerid.fbasedataid.id", "in", customerIds.stream().map(s->Long.parseLong(s.trim())).collect(Collectors.toList()));
        // Two periods overlap when the existing start is before the new end and the existing end
        // is after the new start. For example, an existing window from day 1 to day 10 and a new
        // one from day 10 to day 15 give 1<15 but not 10>10, so windows that only touch at the
        // boundary do not conflict.
        filter.and("starttime", "<", endTime);
        filter.and("endtime", ">", startTime);
        // When editing an existing window, its own id is excluded; otherwise a saved window would
        // always conflict with itself.
        if(id != null){
            filter.and("id", "!=", Long.parseLong(id.toString()));
        }
        DynamicObjectCollection data = QueryServiceHelper.query("ocpos_olstorewindow", "customerid.fbasedataid.name", filter.toArray());
        if(data != null && data.size() > 0){
            List<String> customerNames = data.stream().map(r-> r.getString("customerid.fbasedataid.name")).collect(Collectors.toList());
            // Returns the names of the conflicting customers joined with commas, one name per
            // matching row. An empty string means no conflict.
            return StringUtil.joinList(",", customerNames);
        }
        return "";
    }

    /**
     * Returns one string per item-class entry of the item. The long id is turned into text by
     * concatenation.
     */
    public List<String> getItemClassByItemId(long itemid){
        QFilter filter = new QFilter("id","=",itemid);
        DynamicObjectCollection data = QueryServiceHelper.query("ocdbd_iteminfo", "id,itemclassentity.goodsclasssid.id", filter.toArray());
        if(data != null){
            return data.stream().map(r->r.getLong("itemclassentity.goodsclasssid.id")+"").collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Returns the names of customers that already appear on any scroll image record, one per
     * matching row. An empty result list means there is no duplicate.
     */
    public List<String> checkScrollImageCustomerDuplicate(List<String> customerids){
        QFilter filter = new QFilter("customerid.fbasedataid.id", "in", customerids.stream().map(s->Long.parseLong(s.trim())).collect(Collectors.toList()));
        DynamicObjectCollection data = QueryServiceHelper.query("ocpos_olsscrollimage", "id,customerid.fbasedataid.id,customerid.fbasedataid.name", filter.toArray());
        if(data != null){
            return data.stream().map(r->r.getString("customerid.fbasedataid.name")+"").collect(Collectors.toList());
        }
        return null;
    }

    public DynamicObject getDefaultOlsCustomer() {
        // Looks up the channel-user rows of the current user whose owner is an online store.
        QFilter filter = new QFilter("sysuser.id","=",UserUtil.getUserID());
        filter.and(new QFilter("owner.isonlinestore","=","1"));
        // Sorting by isdefault descending puts the user's default channel first, so get(0) picks
        // it when one is flagged. The result is null when the user has no online-store channel.
        DynamicObjectCollection data = QueryServiceHelper.query("ocdbd_channeluser","sysuser.id,owner.id,owner.saleorg.id,isdefault",filter.toArray(),"isdefault desc ");
        if(data != null && data.size() > 0){
            return data.get(0);
        }
        return null;
    }

    public List<Object> getOlsDefalutSearchId(String filterValues,String entityId) {
        QFilter filter = null;
        // filterValues has the form "field#term"; the text after the first '#' is the search term.
        // Input without '#' throws ArrayIndexOutOfBoundsException. For example, "customerid#abc"
        // searches channels for "abc" and skips the org and user searches.
        String filterValue = filterValues.split("#")[1];
        List<Object> orgids = null;
        List<Object> customerids = null;
        List<Object> userids = null;
        // The field checks use substring matching, so more than one branch can run for the same
        // input, each with the same term.
        if(filterValues.contains("orgid")){
            filter = QFilter.ftlike(filterValue,new String[]{"name,number"});
            DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org","id",filter.toArray());
            if(orgList != null && orgList.size() > 0){
                orgids = orgList.stream().map(r->r.get("id")).collect(Collectors.toList());
            }
        }
        if(filterValues.contains("customerid")){
            filter = QFilter.ftlike(filterValue,new String[]{"name,number"});
            DynamicObjectCollection customerList = QueryServiceHelper.query("ocdbd_channel","id",filter.toArray());
            if(customerList != null && customerList.size() > 0){
                customerids = customerList.stream().map(r->r.get("id")).collect(Collectors.toList());
            }
        }
        if(filterValues.contains("creatorid.name")){
            filter = QFilter.ftlike(filterValue,new String[]{"name"});
            DynamicObjectCollection userList = QueryServiceHelper.query("bos_usergroup_user","id",filter.toArray());
            if(userList != null && userList.size() > 0){
                userids = userList.stream().map(r->r.get("id")).collect(Collectors.toList());
            }
        }
        // The variable was reused for the full-text searches, so it is reset before the final
        // filter on the target entity is built.
        filter = null;
        if(orgids != null){
            filter = new QFilter("orgid.fbasedataid.id","in",orgids);
        }
        if(customerids != null){
            // The conditions are OR-combined, so a row of entityId matches when its org, customer
            // or creator is in any set that was found.
            filter = (filter == null) ? new QFilter("customerid.fbasedataid.id","in",customerids):filter.or("customerid.fbasedataid.id","in",customerids);
        }
        if(userids != null){
            filter = (filter == null) ? new QFilter("creatorid","in",userids):filter.or("creatorid","in",userids);
        }
        // When no search found anything, the method returns a one-element list holding the string
        // "0" rather than an empty list. The same sentinel is returned when the final query finds
        // no rows.
        if(filter == null){
            return new ArrayList<Object>(){{
                add("0");
            }};
        }

        DynamicObjectCollection data = QueryServiceHelper.query(entityId,"id",filter.toArray());
        if(data != null && data.size() > 0){
            return data.stream().map(r->r.get("id")).collect(Collectors.toList());
        }
        return new ArrayList<Object>(){{
            add("0");
        }};
    }

    /**
     * Returns the sale org id of each matching channel, in query order, with duplicates kept when
     * channels share an org. The result is null, not an empty list, when nothing matches.
     */
    public List<Long> getOlsCustomerBizGroup(List<Long> customerIds){
        QFilter filter = new QFilter("id", "in", customerIds);
        DynamicObjectCollection data = QueryServiceHelper.query("ocdbd_channel", "id,saleorg.id", filter.toArray());
        if(data != null && data.size() > 0){
            return data.stream().map(r->r.getLong("saleorg.id")).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 构建基础查询条件
     */
    protected QFilter buildBaseFilter(String operatingselect) {
        // The filter requires status audited, the enable flag on, and the current server time
        // strictly between starttime and endtime. operatingselect is added only when
        // StringUtil.isNotNull accepts it.
        Date currentTime = TimeServiceHelper.now();
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("starttime", "<", currentTime);
        filter.and("endtime", ">", currentTime);
        if(StringUtil.isNotNull(operatingselect)) {
            filter.and("operatingselect", "=", operatingselect);
        }
        return filter;
    }



    /**
     * 获取线上轮播图
     */
    public DynamicObject[] getOlsScrollImage(long customerId) {
        // 1. 查询指定会员的轮播图
        QFilter qfilter = buildBaseFilter(null);
        // Store-specific stage: the customer must appear as a branch in the tree entries with
        // isapply enabled.
        qfilter.and("treeentryentity.branch.Id", "=", customerId);
        qfilter.and("treeentryentity.isapply", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObject[] olsScrollImageList = getOlsScrollImageList(qfilter);

        // The all-store query runs only when the customer has no image of its own. A customer with
        // its own images never also receives the all-store ones.
        if(olsScrollImageList==null||olsScrollImageList.length==0){
        // 2. 如果指定会员没有轮播图，查询全部门店轮播图
            QFilter filter2=buildBaseFilter(null);
            filter2.and("controlmode", "=", ControlModeEnum.ALLSTORE.getValue());
            olsScrollImageList= getOlsScrollImageList(filter2);
        }

        return olsScrollImageList;
    }

    protected DynamicObject[] getOlsScrollImageList(QFilter filter) {
        // Uses every field of the entity metadata as the selector, so the loaded objects carry all
        // their properties.
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType("ocpos_olslideshow").getAllFields().keySet();
        return BusinessDataServiceHelper.load("ocpos_olslideshow", String.join(",", selectorSet), filter.toArray());
    }


    /**
     * 获取线上门店橱窗
     */
    public Map<String, List<JSONObject>> getOlsWindowList(long customerId,int startPage,int pageSize) {
        // Selects windows for this customer with status "C" whose period contains the current
        // time.
        QFilter filter = new QFilter("customerid.fbasedataid.id", "=", customerId);
        filter.and("status", "=", "C");
        filter.and("starttime", "<", new Date());
        filter.and("endtime", ">", new Date());
        // Ordering by entryentity.index lets the LinkedHashMap grouping below keep the windows in
        // display order.
        DynamicObjectCollection data = QueryServiceHelper.query("ocpos_olstorewindow", "entryentity.id,entryentity.windowname,entryentity.index,entryentity.subentryentity.itemid.id,entryentity.subentryentity.itemclassid.id", filter.toArray(), " entryentity.index asc ");

        // The flattened query returns one row per sub-entry. Grouping by the entry index folds the
        // rows back into one group per window entry. Entries that share an index value end up in
        // the same group.
        Map<String, List<DynamicObject>> dataMap = data.stream().collect(Collectors.groupingBy(r -> r.getString("entryentity.index"), LinkedHashMap::new, Collectors.toList()));
        Map<String, List<JSONObject>> resultMap = new LinkedHashMap<>(dataMap.size());
        for(Map.Entry<String,List<DynamicObject>> entry : dataMap.entrySet()) {
            List<DynamicObject> subentry = entry.getValue();
            // The first row of a group supplies the window id and name, and the result key is
            // built as "id_name".
            DynamicObject object = subentry.get(0);
            // Only ids greater than zero are kept, which drops rows where the sub-entry has no
            // item or no item class set.
            List<String> itemids = subentry.stream().filter(r -> r.getLong("entryentity.subentryentity.itemid.id") > 0).map(r -> r.getString("entryentity.subentryentity.itemid.id")).collect(Collectors.toList());
            List<String> itemClassids = subentry.stream().filter(r -> r.getLong("entryentity.subentryentity.itemclassid.id") > 0).map(r -> r.getString("entryentity.subentryentity.itemclassid.id")).collect(Collectors.toList());
            // Each window makes its own item query with the same startPage and pageSize.
            List<JSONObject> returnData = OlstoreItemHelper.queryItemListByItemIds(itemids, itemClassids, customerId, startPage, pageSize);
            resultMap.put(object.getString("entryentity.id") + "_" + object.getString("entryentity.windowname"), returnData);
        }

        return resultMap;
    }

    /**
     * 获取推荐商品列表，无推荐时返回 null
     */
    public JSONObject getItemRecomList(long customerId,String operatingSelect) {
        // Only the first recommendation record returned by getItemRecom is used, even when several
        // match.
        DynamicObject[] itemRecoms = getItemRecom(customerId,operatingSelect);
        JSONArray itemRecomList = new JSONArray();
        if(itemRecoms != null && itemRecoms.length > 0) {
            JSONObject result = new JSONObject();
            DynamicObject itemRecom = itemRecoms[0];
            result.put("operatingsubject",itemRecom.getString("operatingsubject"));
            DynamicObjectCollection entryentity = itemRecom.getDynamicObjectCollection("entryentity");

            // Sets drop duplicate ids across entries before the item lookups.
            Set<String> brandIdList = new HashSet<>();
            Set<String> itemClassIdList = new HashSet<>();
            Set<String> itemLabelIdList = new HashSet<>();
            Set<String> itemIdList = new HashSet<>();
            String getItemDetailText = OlstoreUtil.buildItemParamAppendStr();
            for(DynamicObject entry : entryentity) {
                if(entry.getDynamicObject("itemid") != null){
                    itemIdList.add(entry.getString("itemid.id"));
                }
                if(entry.getDynamicObject("brandid") != null){
                    brandIdList.add(entry.getString("brandid.id"));
                }
                if(entry.getDynamicObject("itemclassid") != null){
                    itemClassIdList.add(entry.getString("itemclassid.id"));
                }
                if(entry.getDynamicObject("itemlabelid") != null){
                    itemLabelIdList.add(entry.getString("itemlabelid.id"));
                }
            }
            // Items reached through class, brand or label go through getItemList with the page
            // start "0" and size "100" passed as strings. Items named directly go through
            // queryItemListByItemIds. The class-based results are added before the direct ones.
            if(itemClassIdList.size() > 0 || brandIdList.size() > 0 || itemLabelIdList.size() > 0) {
                // Converts the Object[] from the set into the String[] the helper takes.
                String [] itemClassList = Arrays.copyOf(itemClassIdList.toArray(),itemClassIdList.size(),String[].class);
                // 获取商品接口
                JSONArray items = OlstoreItemHelper.getItemList(String.valueOf(customerId),null,
                        itemClassList,"",String.valueOf(0),String.valueOf(100),null,
                        new ArrayList<>(brandIdList),new ArrayList<>(itemLabelIdList),null,null);

                if(items != null && items.size() > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject jsonObject = items.getJSONObject(i);
                        itemRecomList.add(jsonObject);
                    }
                }
            }
            if(itemIdList.size() > 0) {
                String[] itemIds = Arrays.copyOf(itemIdList.toArray(), itemIdList.size(), String[].class);
                JSONObject returnData = OlstoreItemHelper.queryItemListByItemIds(String.valueOf(customerId), itemIds, getItemDetailText);
                // Only a response whose code is "0000" has its data appended; other responses add
                // nothing.
                if ("0000".equals(returnData.get("code").toString())) {
                    JSONArray items = returnData.getJSONArray("data");
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject jsonObject = items.getJSONObject(i);
                            itemRecomList.add(jsonObject);
                        }
                    }
                }
            }
            // A record with no usable entries still returns a result with an empty itemRecomList.
            // null is returned only when no recommendation record matched.
            result.put("itemRecomList", itemRecomList);
            return result;
        }
        return null;
    }

    /**
     * Overwrites each item's member price fields (min, max and single) with its online or retail
     * price, depending on the configured price way. Any other price way leaves the item unchanged.
     */
    private JSONArray updatePriceBySys(long customerId, JSONArray itemRecomList) {
        if(itemRecomList != null && itemRecomList.size() > 0) {
            for (int i = 0; i < itemRecomList.size(); i++) {
                JSONObject jsonObject = itemRecomList.getJSONObject(i);
                // 根据价格策略更新价格
                String priceWay = getOnlineTakePriceWay(customerId);
                if (OlstorePriceWayEnum.ONLINEPRICE.getValue().equals(priceWay)) {
                    // 线上零售价
                    jsonObject.put("minmemberprice", jsonObject.getBigDecimal("minonlineprice"));
                    jsonObject.put("maxmemberprice", jsonObject.getBigDecimal("maxonlineprice"));
                    jsonObject.put("memberprice", jsonObject.getBigDecimal("onlineprice"));
                } else if (OlstorePriceWayEnum.RETAILPRICE.getValue().equals(priceWay)) {
                    // 推荐零售价
                    jsonObject.put("minmemberprice", jsonObject.getBigDecimal("minretailprice"));
                    jsonObject.put("maxmemberprice", jsonObject.getBigDecimal("maxretailprice"));
                    jsonObject.put("memberprice", jsonObject.getBigDecimal("retailprice"));
                }
            }
        }
        return itemRecomList;
    }

    /**
     * Resolves the channel's sale org first, because the price-way parameter is looked up by both
     * the org and the customer.
     */
    private String getOnlineTakePriceWay(long customerId) {
        long orgId = OlstoreInventoryHelper.getSaleOrgIdByChannelId(customerId);
        return SystemParamUtil.getOnlineTakePriceWay(orgId,customerId);
    }

    /**
     * 获取商品推荐
     * @param customerId
     * @param operatingSelect
     * @return
     */
    public DynamicObject[] getItemRecom(long customerId,String operatingSelect){
        // 1. 查询指定门店的商品推荐
        QFilter qfilter = buildBaseFilter(operatingSelect);
        // Works like getOlsScrollImage: first the records where the store is a branch with isapply
        // enabled, then all-store records if none match. operatingSelect restricts both stages.
        qfilter.and("treeentryentity.branch.Id", "=", customerId);
        qfilter.and("treeentryentity.isapply", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObject[] olsScrollImageList = getItemRecomList(qfilter);

        if(olsScrollImageList==null||olsScrollImageList.length==0){
            // 2. 如果指定门店没有商品推荐，查询全部门店商品推荐
            QFilter filter2=buildBaseFilter(operatingSelect);
            filter2.and("controlmode", "=", ControlModeEnum.ALLSTORE.getValue());
            olsScrollImageList= getItemRecomList(filter2);
        }

        return olsScrollImageList;
    }


    protected DynamicObject[] getItemRecomList(QFilter filter) {
        // Loads all metadata fields of the recommendation entity, so the entry collections read
        // later are populated.
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType("ocpos_itemrecom").getAllFields().keySet();
        return BusinessDataServiceHelper.load("ocpos_itemrecom", String.join(",", selectorSet), filter.toArray());
    }

    /**
     * Fetches every SKU of the item's spu and keeps only those whose itemid is in itemIds. The min
     * member price of each kept SKU is set to its own member price. The result is null when the
     * detail call's code is not "0000".
     */
    private List<JSONObject> getSpuItemList(JSONObject item,List<String> itemIds,long customerId) {
        String itemId = item.getString("itemid");
        String spuId = item.getString("spuid");
        String getItemDetailText = OlstoreUtil.buildItemParamAppendStr();
        // 获取商品接口
        JSONObject itemDetail = OlstoreItemHelper.getItemDetail(String.valueOf(customerId),
                spuId,itemId,getItemDetailText);
        logger.info("首页橱窗spu商品：" + itemDetail);
        if("0000".equals(itemDetail.get("code").toString())) {
            List<JSONObject> list = JSONObject.parseArray(itemDetail.getJSONArray("data").toJSONString(),JSONObject.class);
            list = list.stream().filter(p-> itemIds.contains(p.getString("itemid"))).collect(Collectors.toList());
            for(JSONObject jsonObject : list) {
                jsonObject.put("minmemberprice",jsonObject.getBigDecimal("memberprice"));
            }
            return list;
        }
        return null;
    }


    /**
     * For source "index", the input lists are cut to their first 6 entries and the result is
     * capped at 20 ids; any other source allows up to 200.
     */
    private String[] getItemItemIds(List<String> itemids,List<String> itemClassids,long customerId,String source) {
        QFilter filter = new QFilter("customerid.fbasedataid.id", "=", customerId);
        filter.and("status", "=", "C");
        filter.and("starttime", "<", new Date());
        filter.and("endtime", ">", new Date());
        int itemSize = 20;
        if("index".equals(source) && itemids.size() > 6) {
            itemids = itemids.subList(0,6);
        }
        if("index".equals(source) && itemClassids.size() > 6) {
            itemClassids = itemClassids.subList(0,6);
        }
        String [] itemIds = null;
        if(itemClassids != null && itemClassids.size() > 0) {
            // From here the item master is queried with a fresh filter on enable and status.
            filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            // When explicit ids are also given, an item qualifies by its own id or by belonging to
            // any listed class.
            if(itemids != null && itemids.size() > 0) {
                QFilter itemfilter = new QFilter("id", "in", itemids.stream().map(Long::parseLong).collect(Collectors.toList()));
                itemfilter.or(new QFilter("itemclassentity.goodsclasssid", "in",itemClassids.stream().map(Long::parseLong).collect(Collectors.toList())));
                filter.and(itemfilter);
            } else {
                filter.and(new QFilter("itemclassentity.goodsclasssid", "in",itemClassids.stream().map(Long::parseLong).collect(Collectors.toList())));
            }
            List<DynamicObject> itemData = QueryServiceHelper.query("ocdbd_iteminfo", "id", filter.toArray()," id desc ");
            if(!"index".equals(source)) {
                itemSize = 200;
            }
            // The result is truncated to the cap after sorting by id descending. For example, 250
            // rows from a non-index source give 200 ids, and 12 rows from "index" give 12.
            itemSize = itemData.size() > itemSize ? itemSize : itemData.size();
            itemIds = new String[itemSize];
            for(int i = 0; i < itemSize; i ++) {
                itemIds[i] = itemData.get(i).getString("id");
            }
        }else {
            // Without class ids, the explicit ids are returned as given, with no query and no cap
            // beyond the earlier cut to 6 for "index".
            itemIds = new String[itemids.size()];
            for(int i = 0; i < itemids.size(); i++) {
                itemIds[i] = itemids.get(i);
            }
        }
        return itemIds;
    }

    /**
     * Maps a window entry id to its parent window's end time. The result is null for an empty id
     * or an unknown entry; a non-numeric id throws NumberFormatException.
     */
    public Date getOlsWindowEndTime(String windowId){
        if(StringUtil.isNotNull(windowId)) {
            QFilter filter = new QFilter("entryentity.id", "=", Long.parseLong(windowId));
            DynamicObject data = QueryServiceHelper.queryOne("ocpos_olstorewindow", "endtime", filter.toArray());
            return data == null ? null : data.getDate("endtime");
        }
        return null;
    }
}
