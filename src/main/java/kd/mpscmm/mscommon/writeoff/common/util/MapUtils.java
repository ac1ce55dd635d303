/*
 * Get-or-create accessors for maps of lists, maps and sets, plus merges of nested SQL parameter
 * maps and of field sets. add and addSet go through the accessors, so a merge creates missing
 * buckets and appends to existing ones instead of replacing them.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map工具：取值不存在时创建，以及sql参数集合的合并
 */
public class MapUtils {

    public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
        // When the key is absent, an empty list is created and stored, so the list returned is the
        // one held in the map.
        return map.computeIfAbsent(key, k -> new ArrayList<>(16));
    }

    public static <K, K2, V> Map<K2, V> mapGetMapValue(Map<K, Map<K2, V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashMap<>(16));
    }

    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>(16));
    }

    /**
     * 合并sql参数：路由 -> sql -> 参数列表
     */
    public static void add(Map<String, Map<String, List<Object[]>>> target, Map<String, Map<String, List<Object[]>>> src) {
        // A null source leaves the target unchanged.
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Map<String, List<Object[]>>> routeEntry : src.entrySet()) {
            Map<String, List<Object[]>> sqlMap = mapGetMapValue(target, routeEntry.getKey());
            for (Map.Entry<String, List<Object[]>> sqlEntry : routeEntry.getValue().entrySet()) {
                // Parameter lists are appended. For example, the same SQL with 2 arrays in the
                // target and 3 in the source ends with 5, and the arrays themselves are added by
                // reference.
                mapGetListValue(sqlMap, sqlEntry.getKey()).addAll(sqlEntry.getValue());
            }
        }
    }

    /**
     * 合并字段集合：单据 -> 字段
     */
    public static void addSet(Map<String, Set<String>> target, Map<String, Set<String>> src) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : src.entrySet()) {
            // Set union: duplicate fields collapse.
            mapGetSetValue(target, entry.getKey()).addAll(entry.getValue());
        }
    }

    public static boolean isEmpty(Map<?, ?> map) {
        // Null counts as empty.
        return map == null || map.isEmpty();
    }
}
