/*
 * Implements every listener callback by writing one info-level log line, so start-up counts,
 * evictions and purge progress appear in the service log; purge completion reports its elapsed
 * time in milliseconds.
 */
package com.torronix.buildcache.core.store.eviction;

import com.torronix.buildcache.core.store.model.CacheKey;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoggingEvictionListener implements EvictionListener {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingEvictionListener.class);

    @Override
    public void onInit(long numEntries, long numBytes) {
        LOG.info("Cache init with {} entries and {} bytes", numEntries, numBytes);
    }

    @Override
    public void onEvict(CacheKey key, long bytesEvicted) {
        // Key and byte count are exactly what the service passes from the evicted store entry.
        LOG.info("Cache eviction of {} bytes for id {}", bytesEvicted, key);
    }

    @Override
    public void onPurgeStart() {
        LOG.info("Cache purge start");
    }

    @Override
    public void onPurge(CacheKey key, long bytesPurged) {
        LOG.info("Purge {} of {} bytes", key, bytesPurged);
    }

    @Override
    public void onPurgeComplete(long numEntries, long numBytes, Duration time) {
        LOG.info("Cache purge complete, purged {} entries and {} bytes in {}ms", numEntries, numBytes, time.toMillis());
    }
}
