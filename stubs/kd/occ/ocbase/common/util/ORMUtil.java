// Replacement for the suite's ocbase ORMUtil: joins field names into a query's select list.
package kd.occ.ocbase.common.util;

public class ORMUtil {

    /** "a", "b.c" -> "a,b.c". */
    public static String appendFieldsToStr(String[] fields) {
        return String.join(",", fields);
    }
}
