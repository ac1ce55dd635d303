/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): hands out loggers that write through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            public void debug(String msg) {
                logger.fine(msg);
            }

            public void debug(String format, Object... args) {
                logger.fine(() -> format(format, args));
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String format, Object... args) {
                logger.info(() -> format(format, args));
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }

    /** 平台日志的占位符是 {}，依次换成参数。 */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && args != null && i < args.length) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
