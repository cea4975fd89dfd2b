/*
 * Receives cache outcomes from the handler, with at most one call per request and the client
 * address as identifier.
 */
package com.torronix.buildcache.core.access;

import com.torronix.buildcache.core.store.model.CacheKey;

public interface CacheListener {

    void onCacheMiss(CacheKey key, String clientIdentifier);

    void onCacheHit(CacheKey key, long size, String clientIdentifier);

    void onCacheStore(CacheKey key, long bytesWritten, String clientIdentifier, boolean overwritten);

    void onRedundantStore(CacheKey cacheKey, String clientIdentifier);

}
