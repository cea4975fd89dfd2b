/*
 * Builds named Caffeine caches with stats recording, keeps them in a name-keyed registry, and
 * publishes hit-rate and eviction-count gauges for each one. Before initialize, synchronous caches
 * are built at once but handed out wrapped in a CacheProxy and queued. initialize sets the metric
 * prefix, adds metrics for caches already registered, then rebuilds each queued cache, registers
 * it and swaps it into its proxy. Async caches are registered immediately whatever the state.
 * clear empties and forgets every registered cache and removes their metrics, and CachingModule
 * calls it before initialize.
 */
package com.torronix.ratpack.caching;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.github.benmanes.caffeine.cache.AsyncCacheLoader;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Weigher;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;
import com.torronix.ratpack.metrics.Gauges;
import com.torronix.ratpack.metrics.MetricsConfig;

import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import ratpack.func.Action;
import ratpack.func.Function;
import ratpack.util.Types;

/**
 * Allows creating caches that are automatically tied to the application lifecycle.
 *
 * @see CachingModule for initialization of this class, including lifecycle tracking of caches.
 */
@Singleton
public final class CacheFactory {

    /**
     * Process-wide instance that CachingModule hands out; the private constructor leaves the test
     * factories as the only other source of instances.
     */
    public static final CacheFactory instance = new CacheFactory();

    /**
     * Name to reference; register uses putIfAbsent here, so names stay unique.
     */
    private final Map<String, CacheRef<?, ?, ?>> caches = new ConcurrentHashMap<>();
    /**
     * Synchronous caches built before initialize, each waiting to be rebuilt; only deferBuild adds
     * to it and only initialize drains it.
     */
    private final List<DelayedCache<?, ?, ?>> delayedCaches = new LinkedList<>();

    @VisibleForTesting
    public MetricRegistry metricRegistry;
    private String metricPrefix;
    /**
     * Chooses the path in buildChecked: false defers behind a proxy, true builds, registers and
     * adds metrics directly.
     */
    private boolean initialized;

    private CacheFactory() {
    }

    /**
     * Initialize for use with Ratpack.
     *
     * @param metricsConfig   metrics configuration
     * @param metricRegistry  metrics registry
     * @param deploymentLabel label appended to the metric name prefix
     */
    public void initialize(MetricsConfig metricsConfig, MetricRegistry metricRegistry, String deploymentLabel) {
        Objects.requireNonNull(metricsConfig, "metricsConfig must not be null");
        Objects.requireNonNull(metricRegistry, "metricRegistry must not be null");
        Objects.requireNonNull(deploymentLabel, "name must not be null");
        this.metricRegistry = metricRegistry;
        // Example: Librato source "api" and label "web-2" give prefix "api-web-2", so cache
        // "users" gets the gauge "api-web-2--cache.users.hitRate".
        metricPrefix = String.format("%s-%s", metricsConfig.getLibrato().getSource(), deploymentLabel);
        // Async caches registered before this point get their metrics now.
        caches.values().forEach(this::registerMetrics);

        // Set before replaying the queue so that register, reached through buildNow, adds metrics
        // for each rebuilt cache.
        initialized = true;
        // A duplicate name among deferred caches first shows here, where register throws and stops
        // the loop.
        for (DelayedCache<?, ?, ?> delayedCache : delayedCaches) {
            applyDelayed(delayedCache);
        }
        // Emptied so a later initialize does not rebuild and swap the same caches again.
        delayedCaches.clear();
    }

    @VisibleForTesting
    public static CacheFactory createInitialized() {
        return newFactory(true);
    }

    @VisibleForTesting
    static CacheFactory createUninitialized() {
        return newFactory(false);
    }

    /**
     * Test factories get their own registry and the fixed prefix "source", and never touch the
     * shared instance.
     */
    private static CacheFactory newFactory(boolean initialized) {
        CacheFactory cacheFactory = new CacheFactory();
        cacheFactory.metricRegistry = new MetricRegistry();
        cacheFactory.metricPrefix = "source";
        cacheFactory.initialized = initialized;
        return cacheFactory;
    }

    /**
     * Returns the real cache once initialized, otherwise a proxy whose backing cache is swapped at
     * initialize.
     */
    public <K, V> Cache<K, V> build(Action<? super CacheSpec<K, V>> spec) {
        return buildChecked(spec, Caffeine::build).cache;
    }

    /**
     * Like {@link #build} but returns a reference object with information about the cache.
     */
    public <K, V> CacheRef<K, V, Cache<K, V>> buildRef(Action<? super CacheSpec<K, V>> spec) {
        return buildChecked(spec, Caffeine::build);
    }

    public <K, V> LoadingCache<K, V> buildLoading(Action<? super CacheSpec<K, V>> spec, CacheLoader<K, V> loader) {
        return buildChecked(spec, c -> c.build(loader)).cache;
    }

    public <K, V> AsyncLoadingCache<K, V> buildAsyncLoading(Action<? super CacheSpec<K, V>> spec, AsyncCacheLoader<? super K, V> loader) {
        // Async caches are built and registered at once, even before initialize, so they are never
        // proxied. Their metrics wait for initialize.
        return buildAsync(spec, c -> c.buildAsync(loader)).asyncCache;
    }

    /**
     * Validates, builds and registers at once; register adds metrics only if already initialized,
     * otherwise initialize adds them through its pass over the registered caches.
     */
    private <K, V> CacheRef<K, V, Cache<K, V>> buildAsync(Action<? super CacheSpec<K, V>> cacheSpec, Function<? super Caffeine<K, V>, ? extends AsyncLoadingCache<K, V>> builder) {
        SpecImpl<K, V> specImpl = cacheSpec.uncheckedWith(new SpecImpl<>());
        validate(specImpl);
        AsyncLoadingCache<K, V> asyncLoadingCache = builder.toFunction().apply(specImpl.toCaffeine());
        return register(CacheRef.ofAsync(specImpl.name, specImpl.type, asyncLoadingCache));
    }

    /**
     * Requires a name and a type, repeating the checks in validate, then either builds now or
     * defers.
     */
    private <K, V, C extends Cache<K, V>> CacheRef<K, V, C> buildChecked(Action<? super CacheSpec<K, V>> cacheSpec,
                                                                         Function<? super Caffeine<K, V>, C> builder) {
        SpecImpl<K, V> specImpl = cacheSpec.uncheckedWith(new SpecImpl<>());

        if (specImpl.name == null) {
            throw new IllegalStateException("No cache name provided");
        }
        if (specImpl.type == null) {
            throw new IllegalStateException("No cache location provided");
        }

        return initialized ? buildNow(specImpl, builder) : deferBuild(specImpl, builder);
    }

    /**
     * The cache built here is temporary and unregistered, so it has no metrics and find cannot see
     * it. Spec and builder are kept so an equal cache can be rebuilt later. A loading cache gets a
     * LoadingCacheProxy so callers keep get(key).
     */
    private <K, V, C extends Cache<K, V>> CacheRef<K, V, C> deferBuild(SpecImpl<K, V> specImpl, Function<? super Caffeine<K, V>, ? extends C> builder) {
        C cache = builder.toFunction().apply(specImpl.toCaffeine());
        CacheProxy<K, V> proxy = cache instanceof LoadingCache
            ? new LoadingCacheProxy<>((LoadingCache<K, V>) cache)
            : new CacheProxy<>(cache);

        delayedCaches.add(new DelayedCache<>(specImpl, builder, proxy));

        return new CacheRef<>(specImpl.name, specImpl.type, Types.cast(proxy));
    }

    private <K, V> void validate(SpecImpl<K, V> specImpl) {
        if (specImpl.name == null) {
            throw new IllegalStateException("No cache name provided");
        }
        if (specImpl.type == null) {
            throw new IllegalStateException("No cache location provided");
        }
    }

    /**
     * toCaffeine starts from a new builder on each call, so rebuilding from the same spec yields
     * an independent cache with the same settings.
     */
    private <K, V, C extends Cache<K, V>> CacheRef<K, V, C> buildNow(SpecImpl<K, V> specImpl, Function<? super Caffeine<K, V>, C> builder) {
        Caffeine<K, V> caffeine = specImpl.toCaffeine();
        C cache = builder.toFunction().apply(caffeine);
        CacheRef<K, V, C> ref = new CacheRef<>(specImpl.name, specImpl.type, cache);
        return register(ref);
    }

    /**
     * putIfAbsent makes the name check and insert one atomic step; on a duplicate it throws and
     * the existing reference stays.
     */
    private <K, V, C extends Cache<K, V>> CacheRef<K, V, C> register(CacheRef<K, V, C> ref) {
        if (caches.putIfAbsent(ref.name, ref) != null) {
            throw new IllegalStateException("Cache with name '" + ref.name + "' already exists.");
        }

        if (initialized) {
            registerMetrics(ref);
        }
        return ref;
    }

    /**
     * Each gauge reads cache.stats() anew at every sample; stats exist because toCaffeine always
     * enables recordStats. Example: the test prefix gives "source--cache.users.evictionCount".
     */
    private void registerMetrics(CacheRef<?, ?, ?> ref) {
        Cache<?, ?> cache = ref.cache;

        String hitRateMetric = String.format("%s--cache.%s.hitRate", metricPrefix, ref.name);
        metricRegistry.register(hitRateMetric, Gauges.of(() -> cache.stats().hitRate()));

        String evictionCountMetric = String.format("%s--cache.%s.evictionCount", metricPrefix, ref.name);
        metricRegistry.register(evictionCountMetric, Gauges.of(() -> cache.stats().evictionCount()));
    }

    /**
     * The rebuilt cache is registered under the spec's name, and the proxy moves its temporary
     * entries into it.
     */
    private <K, V, C extends Cache<K, V>> void applyDelayed(DelayedCache<K, V, C> delayedCache) {
        delayedCache.proxy.swapDelegate(buildNow(delayedCache.spec, delayedCache.builder).cache);
    }

    /**
     * Returns a snapshot copy, so later registrations do not show in it.
     */
    public List<CacheRef<?, ?, ?>> getRefs() {
        return ImmutableList.copyOf(caches.values());
    }

    /**
     * Deferred caches are absent until initialize registers their rebuilt versions.
     */
    public Optional<Cache<?, ?>> find(String name) {
        return Optional.ofNullable(caches.get(name)).map(r -> r.cache);
    }

    public List<String> names() {
        return FluentIterable
            .from(caches.keySet())
            .toSortedList(Comparator.naturalOrder());
    }

    /**
     * Empties all caches created via this factory.
     */
    public void invalidateAllCaches() {
        // Async caches are emptied through the synchronous view their reference holds.
        caches.values().forEach(c -> c.cache.invalidateAll());
    }

    /**
     * Empties and unregisters all caches created via this factory, and removes their metrics.
     */
    public void clear() {
        invalidateAllCaches();
        // On the shared instance metricRegistry stays null until initialize, so a clear before
        // that only empties caches.
        if (metricRegistry != null) {
            // Example: with prefix "api-web-2" this removes every metric starting
            // "api-web-2--cache.".
            metricRegistry.removeMatching(MetricFilter.startsWith(metricPrefix + "--cache."));
        }
        // Frees all names for reuse; the deferred queue is left as it is.
        caches.clear();
    }

    /**
     * Collects name, type and an ordered chain of Caffeine settings; the settings are kept as
     * actions so toCaffeine can replay them onto a new builder any number of times.
     */
    private static final class SpecImpl<K, V> implements CacheSpec<K, V> {

        private String name;
        private Class<?> type;

        private Action<? super Caffeine<K, V>> customizer;

        private SpecImpl() {
            // Starting from a no-op gives append something to chain onto, so a spec with no
            // settings still works.
            this.customizer = Action.noop();
        }

        @Override
        public CacheSpec<K, V> withName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public CacheSpec<K, V> withType(Class<?> type) {
            this.type = type;
            return this;
        }

        @Override
        public CacheSpec<K, V> withMaximumSize(long maximumSize) {
            return addCustomizer(c -> c.maximumSize(maximumSize));
        }

        @Override
        public CacheSpec<K, V> withMaximumWeight(Weigher<K, V> weigher, long maximumWeight) {
            return addCustomizer(c -> c
                .weigher(weigher)
                .maximumWeight(maximumWeight)
            );
        }

        @Override
        public CacheSpec<K, V> withRemovalListener(RemovalListener<K, V> removalListener) {
            return addCustomizer(c -> c.removalListener(removalListener));
        }

        @Override
        public CacheSpec<K, V> expireAfterWrite(Duration duration) {
            // The Duration is cut to whole milliseconds, so 1500 microseconds becomes 1 ms;
            // expireAfterAccess below does the same.
            return addCustomizer(c -> c.expireAfterWrite(duration.toMillis(), TimeUnit.MILLISECONDS));
        }

        @Override
        public CacheSpec<K, V> expireAfterAccess(Duration duration) {
            return addCustomizer(c -> c.expireAfterAccess(duration.toMillis(), TimeUnit.MILLISECONDS));
        }

        private CacheSpec<K, V> addCustomizer(Action<? super Caffeine<K, V>> config) {
            // Settings apply in call order; setting the same Caffeine option twice makes Caffeine
            // throw IllegalStateException when toCaffeine runs.
            customizer = customizer.append(config);
            return this;
        }

        /**
         * recordStats is always on because the metric gauges read stats; the cast narrows
         * Caffeine's untyped builder to the spec's key and value types.
         */
        private Caffeine<K, V> toCaffeine() {
            return customizer
                .uncheckedWith(
                    Types.cast(
                        Caffeine
                            .newBuilder()
                            .recordStats()
                    )
                );
        }
    }

    /**
     * Everything initialize needs to rebuild a deferred cache and put it behind the proxy already
     * handed out.
     */
    private static final class DelayedCache<K, V, C extends Cache<K, V>> {
        private final SpecImpl<K, V> spec;
        private final Function<? super Caffeine<K, V>, C> builder;
        private final CacheProxy<K, V> proxy;

        private DelayedCache(SpecImpl<K, V> specImpl, Function<? super Caffeine<K, V>, C> builder, CacheProxy<K, V> proxy) {
            this.spec = specImpl;
            this.builder = builder;
            this.proxy = proxy;
        }
    }

    /**
     * Forwards every call to the current delegate, which swapDelegate replaces, so callers keep
     * one reference across initialize.
     */
    static class CacheProxy<K, V> implements Cache<K, V> {

        Cache<K, V> delegate;

        CacheProxy(Cache<K, V> delegate) {
            this.delegate = delegate;
        }

        /**
         * Entries are re-put into the new cache as fresh writes, and the old cache is emptied and
         * cleaned up before the switch so nothing stays in it.
         */
        private void swapDelegate(Cache<K, V> newDelegate) {
            newDelegate.putAll(delegate.asMap());
            delegate.invalidateAll();
            delegate.cleanUp();
            delegate = newDelegate;
        }

        @Override
        public V getIfPresent(Object key) {
            return delegate.getIfPresent(key);
        }

        @Override
        public V get(K key, java.util.function.Function<? super K, ? extends V> mappingFunction) {
            return delegate.get(key, mappingFunction);
        }

        @Override
        public Map<K, V> getAllPresent(Iterable<?> keys) {
            return delegate.getAllPresent(keys);
        }

        @Override
        public void put(K key, V value) {
            delegate.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {
            delegate.putAll(map);
        }

        @Override
        public void invalidate(Object key) {
            delegate.invalidate(key);
        }

        @Override
        public void invalidateAll(Iterable<?> keys) {
            delegate.invalidateAll(keys);
        }

        @Override
        public void invalidateAll() {
            delegate.invalidateAll();
        }

        @Override
        public long estimatedSize() {
            return delegate.estimatedSize();
        }

        @Override
        public CacheStats stats() {
            return delegate.stats();
        }

        @Override
        public ConcurrentMap<K, V> asMap() {
            return delegate.asMap();
        }

        @Override
        public void cleanUp() {
            delegate.cleanUp();
        }

        @Override
        public Policy<K, V> policy() {
            return delegate.policy();
        }

    }

    /**
     * Adds the loading methods by casting the delegate; deferBuild creates this only from a
     * LoadingCache, and the rebuild uses the same builder, so the cast holds after the swap too.
     */
    static final class LoadingCacheProxy<K, V> extends CacheProxy<K, V> implements LoadingCache<K, V> {

        private LoadingCacheProxy(LoadingCache<K, V> delegate) {
            super(delegate);
        }

        @Override
        public V get(K key) {
            return ((LoadingCache<K, V>) delegate).get(key);
        }

        @Override
        public Map<K, V> getAll(Iterable<? extends K> keys) {
            return ((LoadingCache<K, V>) delegate).getAll(keys);
        }

        @Override
        public void refresh(K key) {
            ((LoadingCache<K, V>) delegate).refresh(key);
        }
    }
}
