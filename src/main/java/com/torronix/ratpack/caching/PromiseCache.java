/*
 * Static factories for promise-backed caches, all of which build a LoadingCacheAdapter. The create
 * overloads take a loader that yields a plain value and wrap each result with Optional.ofNullable,
 * so a null result is treated like an empty load and is not cached. The createLoading overloads
 * take an Optional-returning loader directly. Overloads without a condition pass an always-true
 * predicate, so every loaded value is kept.
 */
package com.torronix.ratpack.caching;

import com.google.common.base.Predicates;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import ratpack.exec.Promise;
import ratpack.func.Action;

/**
 * Wrapper around some common caching logic.
 */
public interface PromiseCache<K, V> extends SyncCache<K, V> {

    static <K, V> PromiseCache<K, V> create(CacheFactory cacheFactory,
                                                            Action<? super CacheSpec<K, V>> cacheSpec,
                                                            Function<? super K, ? extends Promise<V>> mapper) {
        return create(cacheFactory, cacheSpec, mapper, Predicates.alwaysTrue());
    }

    static <K, V> PromiseCache<K, V> create(CacheFactory cacheFactory,
                                                            Action<? super CacheSpec<K, V>> cacheSpec,
                                                            Function<? super K, ? extends Promise<V>> mapper,
                                                            Predicate<? super V> cacheCondition) {
        return createLoading(cacheFactory, cacheSpec, k -> mapper.apply(k).map(Optional::ofNullable), cacheCondition);
    }

    static <K, V> LoadingCacheAdapter<K, V> createLoading(CacheFactory cacheFactory,
                                                          Action<? super CacheSpec<K, V>> cacheSpec,
                                                          Function<? super K, ? extends Promise<Optional<V>>> mapper) {
        return createLoading(cacheFactory, cacheSpec, mapper, Predicates.alwaysTrue());
    }

    static <K, V> LoadingCacheAdapter<K, V> createLoading(CacheFactory cacheFactory,
                                                          Action<? super CacheSpec<K, V>> cacheSpec,
                                                          Function<? super K, ? extends Promise<Optional<V>>> loader,
                                                          Predicate<? super V> cacheCondition) {
        return new LoadingCacheAdapter<>(cacheFactory, cacheSpec, loader, cacheCondition);
    }


    /**
     * Completes with an empty Optional, rather than null, when the loader produced no value for
     * the key.
     */
    Promise<Optional<V>> getOptional(K key);

    /**
     * Completes with null when nothing was loaded; use getOptional for an Optional result.
     */
    Promise<V> get(K key);

}
