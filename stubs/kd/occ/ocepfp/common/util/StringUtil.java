// Replacement for the suite's ocepfp StringUtil: tells whether a text has content.
package kd.occ.ocepfp.common.util;

public class StringUtil {

    /** True when the text is neither null nor blank. */
    public static boolean isNotNull(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
