// Stand-in for the host platform's logging API.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable error);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);

    void debug(String message);

    boolean isDebugEnabled();
}
