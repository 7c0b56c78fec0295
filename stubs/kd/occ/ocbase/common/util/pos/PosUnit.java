// Replacement for the suite's ocbase PosUnit: the display length of a POS search text.
package kd.occ.ocbase.common.util.pos;

public class PosUnit {

    /**
     * The length of a text as the POS counts it against its minimum search length: one per ASCII
     * character, two per other (wide) character such as a Chinese one; 0 for null.
     */
    public static int countLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += text.charAt(i) < 128 ? 1 : 2;
        }
        return length;
    }
}
