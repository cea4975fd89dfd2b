/*
 * Guice module that wires the cache core: it requires another module to bind ApplicationMode, then
 * installs the access and store modules.
 */
package com.torronix.buildcache.core;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.core.access.AccessModule;
import com.torronix.buildcache.core.store.BuildCacheStoreModule;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;

public final class BuildCacheModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(ApplicationMode.class);
        install(new AccessModule());
        install(new BuildCacheStoreModule());
    }

}
