/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): hands out local memory caches by region and type, kept in
 * this JVM (entries expire after the configured time-out; the oldest go when the size limit is reached).
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return caches.computeIfAbsent(region + "/" + type, k -> new MemoryCache(config == null ? new CacheConfigInfo() : config));
    }

    private static final class MemoryCache implements LocalMemoryCache {

        private final long timeoutMillis;

        private final Map<String, Object[]> entries;

        MemoryCache(CacheConfigInfo config) {
            this.timeoutMillis = config.getTimeout() * 1000L;
            int max = config.getMaxItemSize();
            this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                    return size() > max;
                }
            };
        }

        @Override
        public synchronized Object get(String key) {
            Object[] e = entries.get(key);
            if (e == null) {
                return null;
            }
            if (timeoutMillis > 0 && System.currentTimeMillis() - (Long) e[1] > timeoutMillis) {
                entries.remove(key);
                return null;
            }
            return e[0];
        }

        @Override
        public synchronized void put(String key, Object value) {
            entries.put(key, new Object[] {value, System.currentTimeMillis()});
        }
    }
}
