/*
 * Writes promotion-matching messages at info level through one shared logger.
 */
package kd.occ.ocpos.common.util.promotion;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Log of the promotion matching.
 */
public class LoggerInfo {

    private static final Log LOG = LogFactory.getLog(LoggerInfo.class);

    /** Logs the message, followed by the details (e.g. the plan) when there are any. */
    public static void info(String message, String... details) {
        if (details == null || details.length == 0) {
            LOG.info(message);
        } else {
            // The details follow after one space, joined by commas: info("hit", "A", "B") logs
            // "hit A,B".
            LOG.info(message + " " + String.join(",", details));
        }
    }
}
