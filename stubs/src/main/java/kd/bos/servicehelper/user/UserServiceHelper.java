/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the user of the current request (RequestContext).
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
