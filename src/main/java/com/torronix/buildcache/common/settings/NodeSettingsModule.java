/*
 * Makes NodeSettingsService the NodeSettingsStore. Another module must bind the
 * NodeSettingsPersister that the service uses.
 */
package com.torronix.buildcache.common.settings;

import com.google.inject.AbstractModule;

public class NodeSettingsModule extends AbstractModule {
    @Override
    protected void configure() {
        requireBinding(NodeSettingsPersister.class);
        bind(NodeSettingsService.class);
        bind(NodeSettingsStore.class).to(NodeSettingsService.class);
    }
}
