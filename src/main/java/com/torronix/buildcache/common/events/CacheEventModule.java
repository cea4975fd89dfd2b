/*
 * Guice module that binds both the cache listener and the eviction listener interfaces to the same
 * event recorder class.
 */
package com.torronix.buildcache.common.events;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.core.access.CacheListener;
import com.torronix.buildcache.core.store.eviction.EvictionListener;

public final class CacheEventModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CacheListener.class).to(CacheEventRecorder.class);
        // CacheEventRecorder is a singleton, so both bindings resolve to one shared instance.
        bind(EvictionListener.class).to(CacheEventRecorder.class);
    }

}
