// Stand-in for the host platform's ORM string helper: empty-text check.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
