/*
 * Default CacheListener that writes each cache event to the log at info level. It logs the key
 * and, where given, the byte count. The client identifier is never logged, and stores are logged
 * the same way whether or not they overwrote an entry.
 */
package com.torronix.buildcache.core.access;

import com.torronix.buildcache.core.store.model.CacheKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoggingCacheListener implements CacheListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingCacheListener.class);

    @Override
    public void onCacheMiss(CacheKey key, String clientIdentifier) {
        LOGGER.info("Cache miss for key {}", key);
    }

    @Override
    public void onCacheHit(CacheKey key, long size, String clientIdentifier) {
        LOGGER.info("Cache hit of {} bytes for key {}", size, key);
    }

    @Override
    public void onCacheStore(CacheKey key, long bytesWritten, String clientIdentifier, boolean overwritten) {
        LOGGER.info("Cache store of {} bytes for key {}", bytesWritten, key);
    }

    @Override
    public void onRedundantStore(CacheKey cacheKey, String clientIdentifier) {
        LOGGER.info("Redundant cache store for key {}", cacheKey);
    }

}
