package com.torronix.ratpack.caching;

import java.util.Optional;

/**
 * Wrapper around a cache of values.
 */
public interface SyncCache<K, V> {

    void put(K key, V value);

    Optional<V> getIfPresent(K key);

    void invalidateAll();

    void invalidate(K key);

    /**
     * In LoadingCacheAdapter, clear and invalidateAll both empty the whole cache.
     */
    void clear();

    long estimatedSize();
}
