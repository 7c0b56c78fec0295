/*
 * Helpers for text ids, list membership and in-place sorting, plus the log line written when a
 * plan is not hit.
 */
package kd.occ.ocpos.common.util.promotion;

import java.util.Comparator;
import java.util.List;

/**
 * Small checks of the promotion matching on ids kept as texts.
 */
public class CommonUtils {

    /** True for null or a text of only white space. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True when both ids are set and equal. */
    public static boolean isEqualObjId(String id1, String id2) {
        // Both sides are trimmed before comparing, so " 12" equals "12 ", while two blank ids
        // count as unequal.
        return !isEmpty(id1) && !isEmpty(id2) && id1.trim().equals(id2.trim());
    }

    /** True when the list holds the id. */
    public static boolean isContain(List<String> ids, String id) {
        // Unlike isEqualObjId there is no trimming, so the list must hold the exact text.
        return ids != null && id != null && ids.contains(id);
    }

    /** Sorts the list in place by the comparator. */
    public static <T> void sortList(Comparator<T> comparator, List<T> list) {
        // A null list is left alone; a null comparator makes List.sort use the elements' natural
        // order.
        if (list != null) {
            list.sort(comparator);
        }
    }

    /** Logs that a promotion plan was not matched, and by which condition. */
    public static void addNoHitLog(String planName, String billNo, String condition) {
        // No details are passed, so LoggerInfo logs the formatted text as it is; a null argument
        // shows as "null".
        LoggerInfo.info(String.format("促销方案未命中：%s(%s)，不满足%s", planName, billNo, condition));
    }
}
