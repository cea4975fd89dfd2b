/*
 * Turns a track event into a Segment message and sends it on a forked execution, so track returns
 * without waiting for delivery. Each message carries library info, the configured app name in its
 * context and properties, an optional client IP, the caller's properties and the clock's current
 * instant.
 */
package com.torronix.ratpack.usertracking.segment;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.concurrency.Fork;

import java.time.Clock;
import java.util.Map;

import org.slf4j.MDC;

import ratpack.api.Nullable;

@Singleton
public final class SegmentTracker {

    private static final ImmutableMap<String, String> DEFAULT_LIBRARY_INFO = ImmutableMap.of(
        "name", "analytics-http",
        "version", "v1"
    );

    private final TrackMessageSender segmentSender;
    private final SegmentFeature.SegmentConfig segmentConfig;
    private final Clock clock;
    /**
     * Built once in the constructor and not reassigned in this class.
     */
    private ImmutableMap<String, String> appContext;

    @Inject
    public SegmentTracker(TrackMessageSender segmentSender,
                          SegmentFeature.SegmentConfig segmentConfig,
                          Clock clock) {
        this.segmentSender = segmentSender;
        this.segmentConfig = segmentConfig;
        this.clock = clock;
        // ImmutableMap rejects null values, so a null appName makes construction throw.
        this.appContext = ImmutableMap.of("name", segmentConfig.appName);
    }

    /**
     * Failures in building or sending happen inside the fork and are not reported to the caller.
     */
    public void track(TrackEvent trackEvent, @Nullable String remoteAddress, Map<String, String> properties) {
        Fork
            .builder(getClass(), "Send track message to segment")
            .start(exec -> {
                // Puts the event name into the logging MDC on the forked execution before the
                // sender logs.
                MDC.put("segmentEventName", trackEvent.getName());
                ImmutableMap.Builder<String, Object> context = new ImmutableMap.Builder<String, Object>()
                    .put("library", DEFAULT_LIBRARY_INFO)
                    .put("app", appContext);

                // Skipped when null, because ImmutableMap.Builder rejects null values.
                if (remoteAddress != null) {
                    context.put("ip", remoteAddress);
                }

                // "App name" is added first, and build() throws on duplicate keys, so caller
                // properties containing "App name" make this fork fail before anything is sent.
                ImmutableMap.Builder<String, String> props = new ImmutableMap.Builder<String, String>()
                    .put("App name", segmentConfig.appName)
                    .putAll(properties);

                TrackMessage message = TrackMessage.create(
                    trackEvent, props.build(),
                    context.build(),
                    clock.instant());

                // then() subscribes the lazy Operation; without it nothing would be sent.
                segmentSender.sendTrackMessage(message).then();
            });
    }

}
