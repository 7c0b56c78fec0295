// Replacement for the suite's ocbase DynamicObjectUtils: null-safe readers of a record's values.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads a value of a record, or of a query row by its alias ("entry.field" included), without
 * failing on a null record. A null record or an unset value gives the type's empty value:
 * getString "", getLong/getInt/getPkValue 0, getBigDecimal ZERO, getBoolean false, and null for
 * getDate, get, getDynamicObject and getDynamicObjectCollection (callers test that collection
 * against null; a record gives its entry, empty when it has no rows).
 */
public class DynamicObjectUtils {

    public static Object get(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? "" : obj.getString(key);
    }

    public static long getLong(DynamicObject obj, String key) {
        return obj == null ? 0L : obj.getLong(key);
    }

    public static int getInt(DynamicObject obj, String key) {
        return obj == null ? 0 : obj.getInt(key);
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        return obj == null ? BigDecimal.ZERO : obj.getBigDecimal(key);
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        return obj != null && obj.getBoolean(key);
    }

    public static Date getDate(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObjectCollection(key);
    }

    /** The record's id as a number; 0 for a null record or one without id. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : DynamicObject.toLong(obj.getPkValue());
    }

    /** The id of the record the key refers to (or the id the key holds); 0 when there is none. */
    public static long getPkValue(DynamicObject obj, String key) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return getPkValue((DynamicObject) value);
        }
        return DynamicObject.toLong(value);
    }

    /** Same as {@link #getPkValue(DynamicObject, String)}: the referenced record's id as a long. */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
        return getPkValue(obj, key);
    }

    /** The whole record of the entity with this id, or null when the store has none. */
    public static DynamicObject getDynamicObjectById(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    /** Whether the record has the property (declared for its type or set on it). */
    public static boolean contain(DynamicObject obj, String key) {
        return obj != null && obj.containsProperty(key);
    }
}
