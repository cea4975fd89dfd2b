/*
 * Binds the request handler and picks the default config and the logging listener as
 * implementations of their interfaces.
 */
package com.torronix.buildcache.core.access;

import com.google.inject.AbstractModule;

public final class AccessModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(BuildCacheHandler.class);
        bind(CacheConfig.class).to(DefaultCacheConfig.class);
        bind(CacheListener.class).to(LoggingCacheListener.class);
    }

}
