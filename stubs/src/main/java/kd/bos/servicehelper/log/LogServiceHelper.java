/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): writes a business operation log line to the application log.
 */
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

    private static final Log logger = LogFactory.getLog(LogServiceHelper.class);

    public static void addLog(AppLogInfo info) {
        logger.info("operation log: " + info);
    }
}
