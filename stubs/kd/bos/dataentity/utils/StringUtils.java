// Stand-in for the host platform's string helpers (delegating to commons-lang3); blank/empty
// checks also take any value, read as its text.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }

    /** A value is blank when it is null or its text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNoneBlank(CharSequence... texts) {
        return org.apache.commons.lang3.StringUtils.isNoneBlank(texts);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean contains(String text, String search) {
        return org.apache.commons.lang3.StringUtils.contains(text, search);
    }

    public static boolean endsWith(String text, String suffix) {
        return org.apache.commons.lang3.StringUtils.endsWith(text, suffix);
    }

    public static String[] split(String text, String separators) {
        return org.apache.commons.lang3.StringUtils.split(text, separators);
    }

    public static String substringBeforeLast(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(text, separator);
    }

    public static String join(Object[] items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Collection<?> items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Collection<?> items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
