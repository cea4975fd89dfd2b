/*
 * Immutable record of a registered cache: its unique name, the class given as its location, and
 * its synchronous cache view; name, location and cache are checked non-null. For an async cache,
 * cache is the async cache's synchronous view and asyncCache the original; otherwise asyncCache is
 * null.
 */
package com.torronix.ratpack.caching;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.google.common.base.Preconditions;

import ratpack.api.Nullable;

public final class CacheRef<K, V, C extends Cache<K, V>> {
    public final String name;
    public final Class<?> location;
    public final C cache;
    @Nullable
    public final AsyncLoadingCache<K, V> asyncCache;

    private CacheRef(String name, Class<?> location, C cache, AsyncLoadingCache<K, V> asyncCache) {
        this.name = Preconditions.checkNotNull(name);
        this.location = Preconditions.checkNotNull(location);
        this.cache = Preconditions.checkNotNull(cache);
        this.asyncCache = asyncCache;
    }

    public CacheRef(String name, Class<?> location, C cache) {
        this(name, location, cache, null);
    }

    /**
     * Stores both views, so metrics and invalidation work on the synchronous side of an async
     * cache.
     */
    public static <K, V> CacheRef<K, V, Cache<K, V>> ofAsync(String name, Class<?> location, AsyncLoadingCache<K, V> async) {
        return new CacheRef<>(name, location, async.synchronous(), async);
    }
}
