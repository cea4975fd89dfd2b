/*
 * Callbacks for cache size events: startup counts, each evicted entry, and a purge reported as
 * start, per-entry, then completion totals.
 */
package com.torronix.buildcache.core.store.eviction;

import com.torronix.buildcache.core.store.model.CacheKey;

import java.time.Duration;

public interface EvictionListener {
    void onInit(long numEntries, long numBytes);

    void onEvict(CacheKey key, long bytesEvicted);

    void onPurgeStart();

    void onPurge(CacheKey key, long bytesPurged);

    void onPurgeComplete(long numEntries, long numBytes, Duration time);
}
