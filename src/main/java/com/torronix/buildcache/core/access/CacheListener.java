package com.torronix.buildcache.core.access;

import com.torronix.buildcache.core.store.model.CacheKey;

public interface CacheListener {

    void onCacheMiss(CacheKey key, String notUsedYet);

    void onCacheHit(CacheKey key, long size, String notUsedYet);

    void onCacheStore(CacheKey key, long bytesWritten, String notUsedYet, boolean sourceInDC);

    void onRedundantStore(CacheKey cacheKey, String notUsedYet);

}
