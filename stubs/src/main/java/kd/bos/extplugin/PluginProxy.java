/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): extension-point plug-ins. The default plug-in (if any) runs first,
 * then the plug-ins registered for the extension point. Registration: classpath resource kdextplugins.properties
 * (every copy is read), lines EXT_POINT_NAME=fully.qualified.Class[,another.Class]; none are registered unless a
 * resource lists them. A fresh instance of each registered class (no-arg constructor) is made per create().
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.util.ResourceRegistry;

public class PluginProxy<T> {

    private final T defaultPlugin;

    private final List<T> plugins;

    private PluginProxy(T defaultPlugin, List<T> plugins) {
        this.defaultPlugin = defaultPlugin;
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return create(null, type, extPointName);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
        List<T> list = new ArrayList<>();
        String classes = ResourceRegistry.get("kdextplugins.properties", extPointName);
        if (classes != null) {
            for (String cls : classes.split(",")) {
                if (cls.isBlank()) {
                    continue;
                }
                try {
                    Object p = Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
                    list.add(type.cast(p));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("extension plug-in " + cls + " of " + extPointName + ": " + e, e);
                }
            }
        }
        return new PluginProxy<>(defaultPlugin, list);
    }

    /** 扩展插件（不含默认插件） */
    public List<T> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** 先执行默认插件，再执行扩展插件，返回各自的结果 */
    public <R> List<R> callAfter(Function<T, R> func) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(func.apply(defaultPlugin));
        }
        for (T p : plugins) {
            results.add(func.apply(p));
        }
        return results;
    }

    /** 有扩展插件时由扩展插件替代默认插件执行，否则执行默认插件 */
    public <R> List<R> callReplace(Function<T, R> func) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultPlugin != null) {
                results.add(func.apply(defaultPlugin));
            }
            return results;
        }
        for (T p : plugins) {
            results.add(func.apply(p));
        }
        return results;
    }
}
