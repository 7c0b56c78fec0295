// Replacement for the suite's ocdbd StringUtil: the text of an exception for error logs.
package kd.occ.ocdbd.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    /** The exception's stack trace as text (its class, message, frames and causes). */
    public static String getErrorMsg(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
