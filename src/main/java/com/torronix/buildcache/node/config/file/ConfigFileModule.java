/*
 * Guice bindings that make FileConfigStore the ConfigStore implementation and let SmileFileLoader
 * be injected.
 */
package com.torronix.buildcache.node.config.file;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.node.config.ConfigStore;

public class ConfigFileModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ConfigStore.class).to(FileConfigStore.class);

        bind(SmileFileLoader.class);
    }
}
