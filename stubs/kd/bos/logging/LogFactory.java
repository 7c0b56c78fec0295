// Stand-in for the host platform's logging API: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(Class<?> type, String appId) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                // The arguments are appended as a printed array after the text, not put into the
                // format's placeholders as the host platform's logger does.
                logger.info(format + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                logger.log(Level.WARNING, message, error);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, String.valueOf(error), error);
            }

            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
