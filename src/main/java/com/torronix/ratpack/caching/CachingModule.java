/*
 * Binds CacheFactory to the shared CacheFactory.instance through a provider, as an eager
 * singleton, so setup runs when the injector is created. The provider first clears the instance,
 * which drops caches and metrics from any earlier injector. It then initializes the instance with
 * the metrics config, the registry and the label from CachingConfig. That also rebuilds caches
 * created before the injector existed.
 */
package com.torronix.ratpack.caching;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.torronix.ratpack.metrics.MetricsConfig;

/**
 * Initializes the cache factory during runtime.
 *
 * @see CacheFactory and its {@link CacheFactory#initialize} method.
 */
public final class CachingModule extends AbstractModule {

    @Override
    protected void configure() {
        // Eager binding makes initialize run at startup; otherwise caches built earlier would stay
        // behind proxies without metrics until the first injection.
        bind(CacheFactory.class).toProvider(CacheFactoryProvider.class).asEagerSingleton();
    }

    @Singleton
    private static final class CacheFactoryProvider implements Provider<CacheFactory> {

        private final MetricsConfig metricsConfig;
        private final MetricRegistry metricRegistry;
        private final CachingConfig cachingConfig;

        @Inject
        public CacheFactoryProvider(MetricsConfig metricsConfig, MetricRegistry metricRegistry, CachingConfig cachingConfig) {
            this.metricsConfig = metricsConfig;
            this.metricRegistry = metricRegistry;
            this.cachingConfig = cachingConfig;
        }

        public CacheFactory createFactory() {
            CacheFactory cacheFactory = CacheFactory.instance;
            // Clearing first removes earlier metric names, which initialize would otherwise try to
            // register again in the registry.
            cacheFactory.clear();
            cacheFactory.initialize(metricsConfig, metricRegistry, cachingConfig.resolvedName());
            return cacheFactory;
        }

        @Override
        public CacheFactory get() {
            return createFactory();
        }

    }

}
