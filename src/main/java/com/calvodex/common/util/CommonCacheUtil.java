package com.calvodex.common.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The caches every help desk shares, among them the LRU caches: maps of bounded size kept in the
 * cache repository under their name, which drop the least recently used entry when full.
 */
public class CommonCacheUtil {

    /** The most entries an LRU cache holds. */
    public static final int LRU_CACHE_SIZE = 1000;

    /** Puts the key and value into the LRU cache of that name, making the cache when there is none. */
    public static void addToLRUCommonCache(String cacheName, Object key, Object value, List tableNames) throws Exception {
        SDPCacheRepositoryImpl repository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        synchronized (CommonCacheUtil.class) {
            Object cache = repository.getFromCommonCache(cacheName, null, false);
            if (!(cache instanceof Map)) {
                cache = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                        return size() > LRU_CACHE_SIZE;
                    }
                });
                repository.addToCommonCache(cacheName, cache, tableNames);
            }
            ((Map<Object, Object>) cache).put(key, value);
        }
    }

    /** The number of entries in the LRU cache of that name, or null when there is no such cache. */
    public static Integer getLRUCacheSize(String cacheName) throws Exception {
        Object cache = ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache(cacheName, null, false);
        return cache instanceof Map ? ((Map<?, ?>) cache).size() : null;
    }
}
