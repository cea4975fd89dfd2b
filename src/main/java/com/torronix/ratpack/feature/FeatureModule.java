/*
 * Guice module wiring the feature system: Features as a singleton, ServerConfigSource as the
 * config lookup, and a RequestOverrideController that decides whether per-request overrides can
 * take effect.
 */
package com.torronix.ratpack.feature;

import com.google.inject.AbstractModule;

public final class FeatureModule extends AbstractModule {

    private final boolean overrideEnabled;

    /**
     * Passes true, so a request's feature parameters override its overridable features.
     */
    public static FeatureModule withOverrides() {
        return new FeatureModule(true);
    }

    /**
     * Without overrides: every request gets DEFAULTED.
     */
    public FeatureModule() {
        this(false);
    }

    private FeatureModule(boolean overrideEnabled) {
        this.overrideEnabled = overrideEnabled;
    }

    @Override
    protected void configure() {
        bind(Features.class);
        if (overrideEnabled) {
            // With overrides on, each lookup of the controller resolves RequestFeatureControl.
            bind(RequestOverrideController.class).to(RequestFeatureControl.class);
        } else {
            // Returning DEFAULTED for every type makes every overridable feature keep its
            // build-time value.
            bind(RequestOverrideController.class).toInstance(type -> FeatureControl.DEFAULTED);
        }
        bind(ConfigSource.class).to(ServerConfigSource.class);
    }
}
