// Replacement for the suite's ocbase NotificationUtil: shows a tip message on a form.
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

public class NotificationUtil {

    /** Shows the message as a tip notification on the view. */
    public static void showDefaultTipNotify(String message, IFormView view) {
        view.showTipNotification(message);
    }
}
