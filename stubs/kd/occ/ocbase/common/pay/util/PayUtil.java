// Replacement for the suite's ocbase PayUtil: the wait between polls of a payment gateway.
package kd.occ.ocbase.common.pay.util;

public class PayUtil {

    /** Waits the given milliseconds; an interrupt ends the wait early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
