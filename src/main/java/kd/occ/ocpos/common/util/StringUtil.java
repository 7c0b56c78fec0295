/*
 * Small text helpers for blank checks and joining lists.
 */
package kd.occ.ocpos.common.util;

import java.util.List;

/**
 * Text checks and joins.
 */
public class StringUtil {

    /** True when the text is not null and holds more than white space. */
    public static boolean isNotNull(String text) {
        // trim removes every character up to the space, so tabs and newlines alone also count as
        // blank.
        return text != null && !text.trim().isEmpty();
    }

    /** The items joined by the separator; "" for a null or empty list. */
    public static String joinList(String separator, List<String> items) {
        // A null element inside the list is joined as the text "null".
        return items == null ? "" : String.join(separator, items);
    }
}
