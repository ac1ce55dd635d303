/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the server time (this JVM's clock).
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
