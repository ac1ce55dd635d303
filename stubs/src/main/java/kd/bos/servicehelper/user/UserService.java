/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): user service for filters, the user of the current request.
 */
package kd.bos.servicehelper.user;

import kd.bos.entity.filter.IUserService;

public class UserService implements IUserService {

    @Override
    public long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }
}
