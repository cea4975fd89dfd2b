/*
 * Supplies BuildCacheStoreConfig through a Guice provider method, combining the eviction and
 * index-persist intervals from the node config with the cache directory of the node home.
 */
package com.torronix.buildcache.node.store;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.torronix.buildcache.core.store.BuildCacheStoreConfig;
import com.torronix.buildcache.node.BuildCacheNodeConfig;
import com.torronix.buildcache.node.home.NodeHome;

public final class StoreModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    /**
     * Carries no scope annotation, so Guice builds a new config for each injection.
     */
    @Provides
    BuildCacheStoreConfig provideStoreConfig(NodeHome layout, BuildCacheNodeConfig nodeConfig) {
        return new BuildCacheStoreConfig(
            nodeConfig.evictionInterval,
            nodeConfig.indexPersistInterval,
            layout.getCacheDir()
        );
    }

}
