/*
 * Defines what a cache store offers callers: start-up and shutdown, snapshots and statistics,
 * keyed reads through a callback, stores of submitted entries, eviction by key or of the oldest
 * entry, index persistence and listener registration. Implementations in this package stack on one
 * another, each forwarding to a delegate.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.FetchResult;
import com.torronix.buildcache.core.store.model.StoreListing;
import com.torronix.buildcache.core.store.model.StoreLookupResult;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.UsageStats;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Function;

public interface BuildCacheStore {

    Operation initialize();

    Promise<StoreListing> getSnapshot();

    <T> Promise<T> get(CacheKey key,
                       Function<? super StoreLookupResult, ? extends Promise<T>> work);

    Promise<StoreResult> store(EntryLoader storeSubmission);

    Promise<FetchResult> evictOldest();

    Operation persistIndex();

    void addListener(StoreListener listener);

    void removeListener(StoreListener listener);

    Promise<FetchResult> evict(CacheKey key);

    UsageStats getStatistics();

    Operation shutdown();

}
