/*
 * Holds one CacheService instance, set through the setter, for the cache aspects to fetch.
 */
package com.lorrato.common.cache;

public class CacheServiceFactory {

    private CacheService cacheService;

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    public CacheService getCacheService() {
        return this.cacheService;
    }
}
