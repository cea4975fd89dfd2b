/*
 * Base for store decorators. Every method passes straight to the wrapped delegate, so a subclass
 * overrides only the calls it changes and inherits plain forwarding for the rest. The delegate is
 * protected so overrides can call through after their own checks, as the locking layer does.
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

public abstract class ForwardingBuildCacheStore implements BuildCacheStore {

    /**
     * Fixed at construction; every forwarded call goes to this one store.
     */
    protected final BuildCacheStore delegate;

    public ForwardingBuildCacheStore(BuildCacheStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public Operation initialize() {
        return delegate.initialize();
    }

    @Override
    public Promise<StoreListing> getSnapshot() {
        return delegate.getSnapshot();
    }

    @Override
    public <T> Promise<T> get(CacheKey key, Function<? super StoreLookupResult, ? extends Promise<T>> work) {
        return delegate.get(key, work);
    }

    @Override
    public Promise<StoreResult> store(EntryLoader storeSubmission) {
        return delegate.store(storeSubmission);
    }

    @Override
    public Promise<FetchResult> evictOldest() {
        return delegate.evictOldest();
    }

    @Override
    public Operation persistIndex() {
        return delegate.persistIndex();
    }

    @Override
    public void addListener(StoreListener listener) {
        // Registration is handed down, so this layer keeps no listener bookkeeping of its own and
        // a listener hears whatever the delegate reports.
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(StoreListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public Promise<FetchResult> evict(CacheKey key) {
        return delegate.evict(key);
    }

    @Override
    public UsageStats getStatistics() {
        return delegate.getStatistics();
    }

    @Override
    public Operation shutdown() {
        return delegate.shutdown();
    }
}
