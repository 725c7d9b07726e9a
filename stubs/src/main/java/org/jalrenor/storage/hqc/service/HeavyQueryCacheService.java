/*
 * Stand-in for the maker's storage library: gives a heavy query's result from the cache, or runs
 * the query and keeps its result.
 */
package org.jalrenor.storage.hqc.service;

import org.jalrenor.storage.hqc.model.HeavyQueryCache;

public interface HeavyQueryCacheService {

    /**
     * @param key        the entry's key within the cache's type
     * @param resultType the type the kept result is read back as
     */
    Object get(HeavyQueryCache cache, String key, Class<?> resultType, HeavyQuery query) throws Throwable;

    @FunctionalInterface
    interface HeavyQuery {
        Object run() throws Throwable;
    }
}
