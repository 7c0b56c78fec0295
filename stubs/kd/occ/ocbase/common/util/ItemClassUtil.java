// Replacement for the suite's ocbase ItemClassUtil: an item's classes (and those above them), a class's items.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;

/**
 * An item (ocdbd_iteminfo) lists its classes in the entry itemclassentity (goodsclasssid, one row
 * per class standard). Class ids come out as Long.
 */
public class ItemClassUtil {

    private static final String ITEM = "ocdbd_iteminfo";

    /** The item's classes and every class above them; empty when the item has none. */
    public static List<Object> queryClassList(Object itemId) {
        QFilter filter = new QFilter("id", "=", itemId);
        Set<Long> classIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ITEM, "itemclassentity.goodsclasssid as goodsclasssid",
                filter.toArray())) {
            if (row.getLong("goodsclasssid") != 0L) {
                classIds.add(row.getLong("goodsclasssid"));
            }
        }
        return new ArrayList<>(ItemClassNodeUtil.queryAllItemClasses(classIds));
    }

    /** Item id -> its classes and every class above them; an item without a class has no key. */
    public static Map<Long, List<Object>> queryClassListMap(Set<Long> itemIds) {
        QFilter filter = new QFilter("id", "in", itemIds);
        Map<Long, Set<Long>> direct = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ITEM, "id, itemclassentity.goodsclasssid as goodsclasssid",
                filter.toArray())) {
            long classId = row.getLong("goodsclasssid");
            if (classId != 0L) {
                direct.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>()).add(classId);
            }
        }
        Map<Long, List<Object>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> item : direct.entrySet()) {
            result.put(item.getKey(), new ArrayList<>(ItemClassNodeUtil.queryAllItemClasses(item.getValue())));
        }
        return result;
    }

    /** The ids of the items filed under the given classes or any class below them. */
    public static Set<Object> queryAllItemsByClasses(Set<?> classIds) {
        Set<Object> classes = ItemClassNodeUtil.queryChildItemClass(classIds);
        Set<Object> itemIds = new LinkedHashSet<>();
        if (classes.isEmpty()) {
            return itemIds;
        }
        QFilter filter = new QFilter("itemclassentity.goodsclasssid", "in", classes);
        for (DynamicObject row : QueryServiceHelper.query(ITEM, "id", filter.toArray())) {
            itemIds.add(row.getLong("id"));
        }
        return itemIds;
    }
}
