/*
 * Guice module that requires an AssetsConfig binding from elsewhere and chooses one asset strategy
 * per injector. It exposes that strategy's manifest as the AssetManifest singleton.
 */
package com.torronix.ratpack.asset;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.nio.file.Path;

import ratpack.server.ServerConfig;

public final class AssetsModule extends AbstractModule {
    @Override
    protected void configure() {
        requireBinding(AssetsConfig.class);
        bind(AssetsRouting.class);
        bind(AssetsService.class);
    }

    @Provides
    @Singleton
    AssetStrategy provideStrategy(AssetsConfig config, ServerConfig serverConfig) throws Exception {
        // Checksummed mode scans the resolved absolute directory during construction, so a path
        // that is not a directory fails injection. Otherwise links are plain prefixes and nothing
        // is served.
        if (config.checksummed) {
            Path resource = AssetResources.resolveDirectory(config.resourcePath).toAbsolutePath();
            return new ChecksummedAssets(serverConfig, config, resource);
        } else {
            return new UnchecksummedAssets(config);
        }
    }

    @Provides
    @Singleton
    AssetManifest provideManifest(AssetStrategy assets) {
        return assets.manifest();
    }
}
