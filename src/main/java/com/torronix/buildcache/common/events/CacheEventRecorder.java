/*
 * Turns cache hit, miss, store, purge, init and eviction callbacks into event descriptor objects
 * and hands each one to the shared emitter, which adds the timestamp and sequence number. Each
 * callback publishes exactly one descriptor of its own type. Keys are passed on as their raw value
 * string rather than as CacheKey objects, and any client identifier is forwarded unchanged.
 */
package com.torronix.buildcache.common.events;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.access.CacheListener;
import com.torronix.buildcache.core.store.eviction.EvictionListener;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.rpc.cacheeventdescriptor.EvictionEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.HitEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.InitEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.MissEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.PurgeCompleteEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.PurgeItemEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.PurgeStartEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.RedundantStoreEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.StoreEvent_1;

import java.time.Duration;

/**
 * One instance serves both listener bindings, so cache and eviction events go through the same
 * emitter and share one sequence.
 */
@Singleton
final class CacheEventRecorder implements CacheListener, EvictionListener {

    /**
     * Shared with every other publisher of this emitter, which owns the clock and the counter.
     */
    private final EventEmitter emitter;

    @Inject
    CacheEventRecorder(EventEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onCacheMiss(CacheKey key, String clientIdentifier) {
        emitter.publish(new MissEvent_1(key.value, clientIdentifier));
    }

    @Override
    public void onCacheHit(CacheKey key, long size, String clientIdentifier) {
        emitter.publish(new HitEvent_1(key.value, size, clientIdentifier));
    }

    @Override
    public void onCacheStore(CacheKey key, long bytesWritten, String clientIdentifier, boolean overwritten) {
        emitter.publish(new StoreEvent_1(key.value, bytesWritten, clientIdentifier, overwritten));
    }

    @Override
    public void onRedundantStore(CacheKey key, String clientIdentifier) {
        emitter.publish(new RedundantStoreEvent_1(key.value, clientIdentifier));
    }

    @Override
    public void onInit(long itemsInCache, long totalSize) {
        emitter.publish(new InitEvent_1(itemsInCache, totalSize));
    }

    @Override
    public void onPurge(CacheKey key, long bytesPurged) {
        emitter.publish(new PurgeItemEvent_1(key.value, bytesPurged));
    }

    @Override
    public void onPurgeStart() {
        // Purge start carries no payload; only the emitter's timestamp and sequence number mark
        // when it happened.
        emitter.publish(new PurgeStartEvent_1());
    }

    @Override
    public void onPurgeComplete(long numEntries, long numBytes, Duration time) {
        // The duration is cut to whole milliseconds, and toMillis truncates, so a purge lasting
        // 1.9 ms is reported as 1.
        emitter.publish(new PurgeCompleteEvent_1(numEntries, numBytes, time.toMillis()));
    }

    @Override
    public void onEvict(CacheKey evicted, long itemSize) {
        // Size is passed per evicted item; totals, if any, are left to whoever consumes the
        // events.
        emitter.publish(new EvictionEvent_1(evicted.value, itemSize));
    }
}
