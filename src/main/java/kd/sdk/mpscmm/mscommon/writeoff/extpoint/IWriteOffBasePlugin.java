/*
 * Base contract of the write-off extension points: the type ids that select a plugin, extra bill
 * fields to load, and a parameter map the plugin may keep.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 核销插件基础接口：声明插件生效的核销类型
 */
public interface IWriteOffBasePlugin {

    /**
     * 插件生效的核销类型id，null或空表示不生效
     */
    Set<Long> getWriteOffTypeIds();

    /**
     * 插件需要额外加载的单据字段：单据标识 -> 字段集合
     */
    default Map<String, Set<String>> preparePropKey() {
        return null;
    }

    /**
     * 插件自定义参数，插件需持有参数时重写本方法与setMap
     */
    default Map<String, Object> getMap() {
        // A fresh map is returned on each call, so writes to it are lost unless the plugin
        // overrides both getMap and setMap.
        return new HashMap<>(16);
    }

    /**
     * 注入核销类型的扩展参数
     */
    default void setMap(Map<String, Object> map) {
    }
}
