/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's logger, written from its callers.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    boolean isDebugEnabled();
}
