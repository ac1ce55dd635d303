/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): what a filter needs to know of users (the current user for
 * the "current user" comparison).
 */
package kd.bos.entity.filter;

public interface IUserService {

    long getCurrentUserId();
}
