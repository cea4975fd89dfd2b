/*
 * Guice module that binds the settings manager implementation and installs the config-file module;
 * requireBinding makes injector creation fail unless some module binds ConfigStore.
 */
package com.torronix.buildcache.node.config;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.node.config.file.ConfigFileModule;

public final class NodeConfigModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeSettingsManagerImpl.class);
        bind(NodeSettingsManager.class).to(NodeSettingsManagerImpl.class);
        install(new ConfigFileModule());
        requireBinding(ConfigStore.class);
    }

}
