/*
 * Puts a one-way stop switch in front of another store. get, store, evictOldest and evict each run
 * under a shared read lock and check the flag before delegating. shutdown takes the write lock, so
 * it waits for read-locked calls already running and blocks new ones while it sets the flag and
 * shuts the delegate down.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.FetchResult;
import com.torronix.buildcache.core.store.model.StoreLookupResult;
import com.torronix.buildcache.core.store.model.StoreResult;

import java.time.Duration;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.util.ReadWriteAccess;
import ratpack.func.Function;

public class LockingBuildCacheStore extends ForwardingBuildCacheStore {

    /**
     * One lock for the whole store: guarded calls share it freely, and only shutdown excludes
     * them.
     */
    private final ReadWriteAccess accessLock = ReadWriteAccess.create(Duration.ZERO);

    /**
     * Once set, get reports not found, store fails, and evictOldest and evict miss. The other
     * methods are still forwarded without a check.
     */
    private volatile boolean stopped;

    public LockingBuildCacheStore(BuildCacheStore delegate) {
        super(delegate);
    }

    @Override
    public <T> Promise<T> get(CacheKey key, Function<? super StoreLookupResult, ? extends Promise<T>> work) {
        return accessLock.read(
                Promise.flatten(() -> {
                    if (stopped) {
                        // The callback still runs, with a not-found result, so callers keep their
                        // usual response path.
                        return work.apply(StoreLookupResult.notFound());
                    }
                    return delegate.get(key, work);
                })
        );
    }

    @Override
    public Promise<StoreResult> store(EntryLoader storeSubmission) {
        return accessLock.read(
                Promise.flatten(() -> {
                    if (stopped) {
                        return Promise.value(StoreResult.failed());
                    }
                    return delegate.store(storeSubmission);
                })
        );
    }

    @Override
    public Promise<FetchResult> evictOldest() {
        return accessLock.read(
                Promise.flatten(() -> {
                    if (stopped) {
                        return Promise.value(FetchResult.miss());
                    }
                    return delegate.evictOldest();
                })
        );
    }

    @Override
    public Promise<FetchResult> evict(CacheKey key) {
        return accessLock.read(
                Promise.flatten(() -> {
                    if (stopped) {
                        return Promise.value(FetchResult.miss());
                    }
                    return delegate.evict(key);
                })
        );
    }

    @Override
    public Operation shutdown() {
        return accessLock.write(Promise.flatten(() -> {
            if (stopped) {
                // A second shutdown completes at once without calling the delegate again.
                return Promise.ofNull();
            } else {
                // The flag is set while the write lock is held, so every guarded call that starts
                // after this shutdown sees it.
                stopped = true;
                // flatMap onto a null promise turns the delegate's completion into a promise the
                // write lock can wrap.
                return delegate.shutdown().flatMap(Promise.ofNull());
            }
        })).operation();
    }

}
