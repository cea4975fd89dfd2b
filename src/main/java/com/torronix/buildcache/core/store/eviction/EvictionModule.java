/*
 * Guice bindings that expose the singleton eviction service as the EvictionStore and route its
 * events to the logging listener.
 */
package com.torronix.buildcache.core.store.eviction;

import com.google.inject.AbstractModule;

public final class EvictionModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EvictionService.class);
        bind(EvictionStore.class).to(EvictionService.class);
        bind(EvictionListener.class).to(LoggingEvictionListener.class);
    }
}
