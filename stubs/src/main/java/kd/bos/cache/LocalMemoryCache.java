/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a cache in this JVM's memory (see CacheFactory).
 */
package kd.bos.cache;

public interface LocalMemoryCache {

    Object get(String key);

    void put(String key, Object value);
}
