/*
 * Wraps the unsynchronized LinkedLru so it can be fed from any thread. touch and remove only queue
 * the change in a concurrent queue, and removeOldest and keysOldestToNewest apply every queued
 * change in order before their own read. Those reads run through a throttle of size one, so at
 * most one of them works on the list at a time.
 */
package com.torronix.buildcache.core.store.lru;

import com.torronix.buildcache.core.store.model.CacheKey;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.func.Factory;

/**
 * Asynchronous in-memory LRU cache.
 */
public final class ThrottledLruCache {
    private final LinkedLru lru;
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final Throttle throttle = Throttle.ofSize(1);

    public ThrottledLruCache(List<CacheKey> keysOldestToNewest) {
        lru = new LinkedLru(keysOldestToNewest);
    }

    /**
     * Queued changes stay unapplied until one of the promise-returning calls is executed.
     */
    public void touch(CacheKey key) {
        pending.add(() -> lru.touch(key));
    }

    public void remove(CacheKey key) {
        pending.add(() -> lru.remove(key));
    }

    public Promise<CacheKey> removeOldest() {
        return runThrottled(lru::removeOldest);
    }

    public Promise<List<CacheKey>> keysOldestToNewest() {
        return runThrottled(lru::keysOldestToNewest);
    }

    private <T> Promise<T> runThrottled(Factory<T> factory) {
        return Promise
            .sync(() -> {
                drainPending();
                return factory.create();
            })
            .throttled(throttle);
    }

    private void drainPending() {
        Runnable op = pending.poll();
        while (op != null) {
            op.run();
            op = pending.poll();
        }
    }
}
