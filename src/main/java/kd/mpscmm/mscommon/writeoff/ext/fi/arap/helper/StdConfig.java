/*
 * Reads a configuration value from JVM system properties, returning null when the property is
 * unset.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

/**
 * 标准配置项读取：取系统配置（启动参数/系统属性）中的配置值，未配置时为null
 */
public class StdConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
