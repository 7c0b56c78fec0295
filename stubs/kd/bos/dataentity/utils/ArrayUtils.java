// Stand-in for the host platform's array helpers (delegating to commons-lang3).
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }

    public static boolean isEmpty(long[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }

    public static boolean contains(Object[] array, Object value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    public static boolean contains(long[] array, long value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }
}
