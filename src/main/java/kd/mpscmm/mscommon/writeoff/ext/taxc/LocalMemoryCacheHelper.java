/*
 * Hands out the local memory cache for one fixed region and type, configured with a 600-second
 * timeout and at most 10000 items. Each call builds a new config, but the same region and type are
 * passed every time, so callers share one named cache.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 税务核销本地缓存：缓存单位、字段映射等查询结果，键带请求traceId，只在本次请求内复用，过期自动清除
 */
public class LocalMemoryCacheHelper {

    private static final String REGION = "mpscmm-mscommon-writeoff";

    private static final String TYPE = "taxc-writeoff";

    /** 缓存超时时间（秒） */
    private static final int TIMEOUT = 600;

    private static final int MAX_ITEM_SIZE = 10000;

    public static LocalMemoryCache getLocalCache() {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(TIMEOUT);
        config.setMaxItemSize(MAX_ITEM_SIZE);
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(REGION, TYPE, config);
    }
}
