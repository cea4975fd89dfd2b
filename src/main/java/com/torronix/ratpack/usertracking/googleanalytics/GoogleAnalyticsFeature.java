/*
 * Declares the analytics config feature and the settings Jackson binds from a defaultTrackingId
 * and a namedTrackers map, the latter passed through TrackerMapConverter first.
 */
package com.torronix.ratpack.usertracking.googleanalytics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableMap;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.feature.ConfigFeature;
import com.torronix.ratpack.json.TrackerMapConverter;

import java.util.Map;

import javax.annotation.Nullable;

@ConfigMarker
public interface GoogleAnalyticsFeature extends ConfigFeature<GoogleAnalyticsFeature.GoogleAnalyticsConfig> {

    @ConfigMarker
    @Internal
    class GoogleAnalyticsConfig {

        public final ImmutableMap<String, String> trackers;
        /**
         * Package-private so the module and snippet source in this package can read it; it may be
         * null.
         */
        final String defaultTrackingId;

        public GoogleAnalyticsConfig(
                @JsonProperty("defaultTrackingId") @Nullable String defaultTrackingId,
                @JsonProperty("namedTrackers") @JsonDeserialize(converter = TrackerMapConverter.class) @Nullable Map<String, String> namedTrackers
        ) {
            this.defaultTrackingId = defaultTrackingId;

            ImmutableMap.Builder<String, String> trackers = ImmutableMap.builder();

            // A missing map yields an empty one; ImmutableMap keeps the given map's iteration
            // order and throws on null keys or values.
            if (namedTrackers != null) {
                trackers.putAll(namedTrackers);
            }

            this.trackers = trackers.build();
        }

    }

}
