/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): BOTP table definitions. Each (entity, entry key) gets a
 * table id when first asked for, kept for the life of the JVM; the head's entry key is the entity number.
 */
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    private static final Map<String, TableDefine> BY_KEY = new ConcurrentHashMap<>();

    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    public static TableDefine loadTableDefine(Long tableId) {
        return BY_ID.get(tableId);
    }

    /** 实体某表（单据头时 entryKey 为实体标识或空）的表定义 */
    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        String key = entryKey == null || entryKey.isEmpty() ? entityNumber : entryKey;
        return BY_KEY.computeIfAbsent(entityNumber + "#" + key, k -> {
            TableDefine t = new TableDefine((long) (BY_ID.size() + 1), entityNumber, key);
            BY_ID.put(t.getTableId(), t);
            return t;
        });
    }
}
