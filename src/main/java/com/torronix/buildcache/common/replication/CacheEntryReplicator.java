/*
 * Fetches one cache entry from another node. The reader consumes the entry's byte chunks and
 * produces a StoreResult, and the returned promise yields that result wrapped, or empty.
 */
package com.torronix.buildcache.common.replication;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;

public interface CacheEntryReplicator {
    Promise<StoreResultOptional> fetchEntry(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader);
}
