// Stand-in for the host platform's object helpers: emptiness of any value, null-safe equality and text.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class ObjectUtils {

    /** Null, an empty text, array, collection or map (commons-lang3's rule). */
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }

    /** Equal when both are null or equal; arrays compare by content. */
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    /** "null" for null, arrays by content, anything else by toString. */
    public static String nullSafeToString(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }
}
