/*
 * Declares the Segment feature and its Jackson-bound settings: app name, write key, endpoint
 * parts, throttle size and the two HTTP timeouts. SegmentModule enables the feature from writeKey,
 * SegmentEventSender reads the endpoint, auth, throttle and timeouts, and SegmentTracker reads
 * appName.
 */
package com.torronix.ratpack.usertracking.segment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.feature.ConfigFeature;

import java.time.Duration;

@ConfigMarker
public interface SegmentFeature extends ConfigFeature<SegmentFeature.SegmentConfig> {
    @ConfigMarker
    @Internal
    class SegmentConfig {

        public final String baseUrl;
        /**
         * Passed to ThrottleMetrics.createThrottle as the throttle size of the sender.
         */
        public final int throttle;
        public final Duration readTimeout;
        /**
         * Sent twice per message: as the context app name and as the "App name" property.
         */
        final String appName;
        /**
         * Used as the basic-auth username; null or empty disables the feature.
         */
        final String writeKey;
        final Duration connectionTimeout;

        private final String eventTrackingPath;

        public SegmentConfig(@JsonProperty("appName") String appName,
                             @JsonProperty("writeKey") String writeKey,
                             @JsonProperty("baseUrl") String baseUrl,
                             @JsonProperty("eventTrackingPath") String eventTrackingPath,
                             @JsonProperty("throttle") int throttle,
                             @JsonProperty("readTimeout") Duration readTimeout,
                             @JsonProperty("connectionTimeout") Duration connectionTimeout) {
            this.appName = appName;
            this.writeKey = writeKey;
            this.baseUrl = baseUrl;
            this.eventTrackingPath = eventTrackingPath;
            this.throttle = throttle;
            this.readTimeout = readTimeout;
            this.connectionTimeout = connectionTimeout;
        }

        /**
         * Plain string concatenation with no slash handling: base "/v1" with path "/track" gives
         * "/v1/track", but base "/v1" with path "track" gives "/v1track".
         */
        String getEventUrl() {
            return baseUrl + eventTrackingPath;
        }
    }

}
