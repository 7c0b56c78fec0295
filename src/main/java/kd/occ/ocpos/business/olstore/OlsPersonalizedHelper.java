/*
 * Builds an online mall's menu tree from a personalized-settings bill (ocpos_olspersonalized).
 * getHomeMallData collects audited bills for a classification standard and store and picks one: a
 * store-specific bill is preferred unless the default bill is among them, and the default is used
 * when none match. It then flattens the bill's three entry levels into nested maps.
 * getThirdLevelItemClassIds separately walks mdr_item_class parent links two levels down from
 * given first-level classes and loads the third-level class objects.
 */
package kd.occ.ocpos.business.olstore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * 类描述：<br>
 *     OnlineStore商城个性化设置
 */

public class OlsPersonalizedHelper {
    
    /**
     * Returns the menu tree of the chosen template, or an empty list when neither the store nor
     * the default has an audited template.
     */
    public static List<Map<String, Object>> getHomeMallData(Long classStanderedId, Long BranchId) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        //模板标准
        long[] ids = getAllpubstrategy(classStanderedId, BranchId);

        //选择一个单据
        //规则是：会有标准模板和特殊模板。精确时使用法则是：
        //1，如果传入的品牌 渠道在特殊模板内有值。则使用特殊模板内的值。并忽略默认模板。
        //2,如果传入的品牌 渠道找不到模板 那么才应用默认模板
        Long billId = preciseSelectBill(ids);

        // An empty list is returned when neither the store's bills nor a default bill exists.
        if (billId == null) {
            return result;
        }

        DynamicObject olsPersonalized = BusinessDataServiceHelper.loadSingle(billId, "ocpos_olspersonalized");

        result = encapsulateData(olsPersonalized);

        return result;
    }

    /**
     * 组装个性化设置数据
     * @param olsPersonalized :ocpos_olspersonalized
     * @return List
     */
    private static List<Map<String, Object>> encapsulateData(DynamicObject olsPersonalized) {
        // Second-level rows sit in a bill-level collection and are tied to a first-level row by
        // parententryuid matching its uid. Third-level rows are nested inside each second-level
        // row.
        DynamicObjectCollection firstEntryEntity = olsPersonalized.getDynamicObjectCollection("firstentryentity");//一级菜单

        List<Map<String, Object>> result = new ArrayList<>();

        for (DynamicObject firstEntryRow : firstEntryEntity) {
            Map<String, Object> firstMap = new HashMap<>();
            //一级菜单没有选择显示的情况 这个时候，二级与三级了。不考虑
            if (!firstEntryRow.getBoolean("isshow")) {
                continue;
            }
            
            firstMap.put("firstitemclassid", firstEntryRow.get("firstitemclassid"));
            firstMap.put("sort", firstEntryRow.get("sort"));
            List<Map<String, Object>> secondEntry = new ArrayList<>();
            String uid = firstEntryRow.getString("uid");

            // Fetched again for each first-level row, so every pass scans all second-level rows to
            // find this row's children.
            DynamicObjectCollection secondEntryEntity = olsPersonalized.getDynamicObjectCollection("secondentryentity");//二级菜单

            //组装二级菜单
            for (DynamicObject secondEntryRow : secondEntryEntity) {
                if (!StringUtils.equals(uid, secondEntryRow.getString("parententryuid"))) {
                    continue;
                }
                //此品牌没有二级菜单。跳过
                if (secondEntryRow.get("seconditemclassid") == null && !secondEntryRow.getBoolean("isitembrand") && !secondEntryRow.getBoolean("isitemlable")) {
                    continue;
                }
                
                Map<String, Object> secondMap = new HashMap<>();
                secondMap.put("titlename", secondEntryRow.get("titlename"));
                secondMap.put("seconditemclassid", secondEntryRow.get("seconditemclassid"));
                secondMap.put("isitembrand", secondEntryRow.get("isitembrand"));
                secondMap.put("isitemlable", secondEntryRow.get("isitemlable"));
                secondMap.put("subsort", secondEntryRow.get("subsort"));
                DynamicObjectCollection thirdEntryEntity = secondEntryRow.getDynamicObjectCollection("thirdentryentity");
                List<Map<String, Object>> thirdEntry = new ArrayList<>();
                //组装三级菜单
                for (DynamicObject thirdEntryRow : thirdEntryEntity) {
                    //三级菜单有效分类
                    if (thirdEntryRow.get("thirditemclassid") == null && thirdEntryRow.get("itembrandid") == null && thirdEntryRow.get("itemlableid") == null) {
                        continue;
                    }
                    
                    Map<String, Object> thirdMap = new HashMap<>();

                    thirdMap.put("thirditemclassid", thirdEntryRow.get("thirditemclassid"));
                    thirdMap.put("itembrandid", thirdEntryRow.get("itembrandid"));
                    thirdMap.put("itemlableid", thirdEntryRow.get("itemlableid"));
                    thirdMap.put("picture", thirdEntryRow.get("picture"));
                    // Rows keep collection order; sort, subsort and thirdsort are passed to the
                    // caller but not applied here.
                    thirdMap.put("thirdsort", thirdEntryRow.get("thirdsort"));
                    thirdEntry.add(thirdMap);
                }

                secondMap.put("thirdentryentity", thirdEntry);
                secondEntry.add(secondMap);
            }

            // A shown first-level row is returned even when no second-level rows match, with an
            // empty list.
            firstMap.put("secondentryentity", secondEntry);
            result.add(firstMap);
        }

        return result;
    }

    /**
     * 精确选择一个模板单据
     * @param ids :单据id
     * @return billId
     */
    private static Long preciseSelectBill(long[] ids) {
        //默认模板
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        // If several audited default bills exist, the first returned row is used.
        qFilter.and("isdefault", "=", Boolean.TRUE);
        DynamicObjectCollection defaultBills = QueryServiceHelper.query("ocpos_olspersonalized", "id", qFilter.toArray());

        if (defaultBills.isEmpty()) {
            // With no default bill, the first store bill is chosen, or null when there are none.
            return ArrayUtils.isEmpty(ids) ? null : ids[0];
        }

        long defaultBillId = defaultBills.get(0).getLong("id");

        // Example: ids {5, 8} with default 8 returns 8; ids {5} with default 8 returns 5; empty
        // ids with default 8 returns 8.
        if (ArrayUtils.isEmpty(ids) || ArrayUtils.contains(ids, defaultBillId)) {
            return defaultBillId;
        }
        return ids[0];
    }

    /**
     * 查出分类标准与门店下所有已审核的单据
     * @param classStanderedId : 分类标准ID
     * @param BranchId : 门店ID
     * @return ids
     */
    private static long[] getAllpubstrategy(Long classStanderedId, Long BranchId) {
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilter.and("classstanderedid", "=", classStanderedId);
        // branchid is matched through its fbasedataid subfield, so a bill qualifies when the store
        // is among its branches.
        qFilter.and("branchid.fbasedataid", "=", BranchId);
        DynamicObjectCollection billsDataSet = QueryServiceHelper.query("ocpos_olspersonalized", "id", qFilter.toArray());
        // Ids keep the query's row order, which decides which bill ids[0] refers to.
        return billsDataSet.stream().mapToLong(s -> s.getLong("id")).toArray();
    }
    
    /**
     * 获取三级商品分类ID
     * @param firstLevelItemClassIds :一级商品分类ID
     * @return List
     */
    public static List<DynamicObject> getThirdLevelItemClassIds(List<Long> firstLevelItemClassIds) {
        QFilter fFilter = F7Utils.getCommonStatusFilter();
        fFilter.and("id", "in", firstLevelItemClassIds);
        DynamicObjectCollection firstLevelItemClass = QueryServiceHelper.query("mdr_item_class", "id", fFilter.toArray());
        // The input list is replaced by the ids that pass the common status filter, so ids that
        // fail it contribute no children.
        firstLevelItemClassIds = firstLevelItemClass.stream().map(s->s.getLong("id")).collect(Collectors.toList());

        QFilter qFilter = F7Utils.getCommonStatusFilter();
        // Each level applies the status filter again, so a class that fails it also cuts off its
        // own children.
        qFilter.and("parent", "in", firstLevelItemClassIds);
        DynamicObjectCollection secondLevelItemClass = QueryServiceHelper.query("mdr_item_class", "id", qFilter.toArray());

        List<Long> secondLevelItemClassIds = secondLevelItemClass.stream().map(s->s.getLong("id")).collect(Collectors.toList());

        QFilter filter2 = F7Utils.getCommonStatusFilter();
        filter2.and("parent", "in", secondLevelItemClassIds);
        DynamicObjectCollection thirdLevelItemClass = QueryServiceHelper.query("mdr_item_class", "id", filter2.toArray());

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("mdr_item_class");
        // Only the third-level ids are loaded as full objects; the first and second levels serve
        // only to find them.
        DynamicObject[] thirdLevelItemClassArray = BusinessDataServiceHelper.load(thirdLevelItemClass.stream().map(s->s.getLong("id")).toArray(), type);
        // Copied into an ArrayList so the caller gets a resizable list.
        return new ArrayList<>(Arrays.asList(thirdLevelItemClassArray));
    }


}
