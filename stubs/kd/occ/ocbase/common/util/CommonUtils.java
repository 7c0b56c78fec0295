// Replacement for the suite's ocbase CommonUtils: the emptiness check and the common base data filter.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class CommonUtils {

    /** Whether the value is null, a blank text, or an empty collection, map or array. */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /** A new filter for usable base data: audited (status "C") and enabled (enable "1"). */
    public static QFilter buildCommonFilter() {
        return F7Utils.getCommonStatusFilter();
    }
}
