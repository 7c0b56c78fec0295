// Replacement for the suite's ocbase ItemClassNodeUtil: walks the item class tree (mdr_item_class by parent).
package kd.occ.ocbase.common.util.pos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Item classes are mdr_item_class records; a class names the class above it in parent. Ids go in
 * as numbers or numeric texts and come out as Long.
 */
public class ItemClassNodeUtil {

    private static final String ITEM_CLASS = "mdr_item_class";

    /** The given classes and every class below them. */
    public static Set<Object> queryChildItemClass(Set<?> classIds) {
        Set<Object> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>();
        for (Long id : toIds(classIds)) {
            if (result.add(id)) {
                level.add(id);
            }
        }
        while (!level.isEmpty()) {
            QFilter filter = new QFilter("parent", "in", level);
            level = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(ITEM_CLASS, "id", filter.toArray())) {
                long id = row.getLong("id");
                if (result.add(id)) {
                    level.add(id);
                }
            }
        }
        return result;
    }

    /** The given classes and every class above them, each class before its parents. */
    public static Set<Object> queryAllItemClasses(Set<?> classIds) {
        Set<Object> result = new LinkedHashSet<>();
        for (Long id : toIds(classIds)) {
            long current = id;
            while (current != 0L && result.add(current)) {
                DynamicObject row = QueryServiceHelper.queryOne(ITEM_CLASS, "parent",
                        new QFilter("id", "=", current).toArray());
                current = row == null ? 0L : row.getLong("parent");
            }
        }
        return result;
    }

    static List<Long> toIds(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                long id = DynamicObject.toLong(value);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
