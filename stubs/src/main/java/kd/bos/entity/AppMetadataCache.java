/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): applications by number (the app id is the number here).
 */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
