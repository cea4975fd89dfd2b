/*
 * Wires Segment tracking: it requires a SegmentConfig binding, binds SegmentTracker and enables
 * the feature when writeKey is non-empty. It also provides a singleton sender and snippet provider
 * that are real when the feature is enabled and no-ops otherwise.
 */
package com.torronix.ratpack.usertracking.segment;

import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;

import ratpack.exec.Operation;

public final class SegmentModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(SegmentFeature.SegmentConfig.class);
        bind(SegmentTracker.class);

        ConfigFeature.register(SegmentFeature.class, binder(), s -> s
            .includeAudience(Visibility.PRIVATE)
            .whenContext(m -> true)
            .whenConfig(c -> !Strings.isNullOrEmpty(c.writeKey))
            .overridableWhen(m -> false));
    }

    @Provides
    @Singleton
    TrackMessageSender provideSender(SegmentFeature segmentFeature, Provider<SegmentEventSender> httpProvider) {
        // Provider.get runs only when enabled, so SegmentEventSender, its throttle and its URI
        // parsing exist only then; when disabled, each send returns a completed Operation.
        return segmentFeature.isEnabled() ? httpProvider.get() : (m) -> Operation.noop();
    }

    @Provides
    @Singleton
    SegmentSnippetProvider provideSnippetProvider(SegmentFeature segmentFeature, Provider<DefaultSegmentSnippetProvider> defaultProvider) {
        // Same choice for snippets: when disabled, every page gets empty content.
        return segmentFeature.isEnabled() ? defaultProvider.get() : SegmentSnippetProvider.NOOP;
    }

}
