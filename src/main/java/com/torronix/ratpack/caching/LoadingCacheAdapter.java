/*
 * Adapts a Caffeine asynchronous loading cache to Ratpack promises. When a key is missing, the
 * cache calls the promise-returning loader, and its result is passed into a CompletableFuture that
 * Caffeine stores. Reads come back through a promise, and a value that fails the cache condition
 * is still returned but then dropped from the cache. Writes, removals and size go through the
 * synchronous view, which shares storage with the async cache, so both see the same entries.
 */
package com.torronix.ratpack.caching;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import ratpack.exec.Promise;
import ratpack.func.Action;

final class LoadingCacheAdapter<K, V> implements PromiseCache<K, V> {

    private final AsyncLoadingCache<K, V> asyncCache;
    private final LoadingCache<K, V> cache;
    private final Predicate<? super V> cacheCondition;
    private final Function<? super K, ? extends Promise<Optional<V>>> loader;

    LoadingCacheAdapter(CacheFactory cacheFactory,
                        Action<? super CacheSpec<K, V>> cacheSpec,
                        Function<? super K, ? extends Promise<Optional<V>>> loader,
                        Predicate<? super V> cacheCondition) {
        this.cacheCondition = cacheCondition;
        this.loader = loader;
        // Turns the loader's promise into a future. An error fails the future, and an empty
        // Optional completes it with null, which Caffeine does not keep, so the next get for that
        // key loads again. An exception thrown while building the promise also fails the future.
        this.asyncCache = cacheFactory.buildAsyncLoading(cacheSpec, (k, executor) -> {
            CompletableFuture<V> future = new CompletableFuture<>();
            try {
                this.loader.apply(k)
                    .onError(future::completeExceptionally)
                    .then(v -> future.complete(v.orElse(null)));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        });
        this.cache = asyncCache.synchronous();
    }


    @Override
    public Promise<Optional<V>> getOptional(K key) {
        return get(key).map(Optional::ofNullable);
    }

    @Override
    public Promise<V> get(K key) {
        // Caffeine either starts a load or joins one already running for the key. For example,
        // with a condition that rejects empty lists, an empty list is still returned to this
        // caller but invalidated, so the next call reloads it.
        return Promise.<V>async(down -> down.accept(asyncCache.get(key))).map(value -> {
            if (value == null || cacheCondition.test(value)) {
                return value;
            }
            // values failing the cache condition are handed out once but not kept
            cache.invalidate(key);
            return value;
        });
    }

    @Override
    public void put(K key, V value) {
        // The value is stored as given; the cache condition is only applied in get.
        this.cache.put(key, value);
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
    }

    @Override
    public void invalidate(K key) {
        this.cache.invalidate(key);
    }

    @Override
    public void clear() {
        this.cache.invalidateAll();
    }

    @Override
    public Optional<V> getIfPresent(K key) {
        return Optional.ofNullable(cache.getIfPresent(key));
    }

    @Override
    public long estimatedSize() {
        return this.cache.estimatedSize();
    }
}
