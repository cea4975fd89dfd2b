/*
 * Wires analytics into Guice: the feature is enabled from config only when the default tracking id
 * is non-empty, and the snippet source becomes the real one or the no-op accordingly.
 */
package com.torronix.ratpack.usertracking.googleanalytics;

import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;

public final class GoogleAnalyticsModule extends AbstractModule {

    @Override
    protected void configure() {
        // Fails injector creation unless something else binds the config.
        requireBinding(GoogleAnalyticsFeature.GoogleAnalyticsConfig.class);
        ConfigFeature.register(GoogleAnalyticsFeature.class, binder(),
                f -> f.includeAudience(Visibility.PRIVATE).overridableWhen(m -> true)
                        .whenConfig(c -> !Strings.isNullOrEmpty(c.defaultTrackingId)));
    }

    @Provides
    @Singleton
    GoogleAnalyticsSnippetSource provideSnippet(
            GoogleAnalyticsFeature googleAnalyticsFeature,
            Provider<GoogleAnalyticsSnippetSourceImpl> defaultProvider) {

        // The Provider is called only when the feature is enabled, so the real source is built
        // only then.
        return googleAnalyticsFeature.isEnabled() ? defaultProvider.get() : GoogleAnalyticsSnippetSource.NOOP;
    }
}
