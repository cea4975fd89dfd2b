/*
 * Immutable payload for one Segment track call. Jackson serializes it through its getters in
 * SegmentEventSender. Instances come only from create, which gives each message a new random
 * anonymous id and converts the instant to text.
 */
package com.torronix.ratpack.usertracking.segment;

import com.torronix.annotations.Internal;
import com.torronix.ratpack.ids.UniqueId;

import java.time.Instant;
import java.util.Map;

@Internal
public final class TrackMessage {

    private final String event;
    private final Map<String, String> properties;
    private final Map<String, Object> context;
    private final String anonymousId;
    private final String timestamp;

    private TrackMessage(TrackEvent trackEvent,
                         Map<String, String> properties,
                         Map<String, Object> context,
                         String anonymousId,
                         Instant timestamp) {
        this.event = trackEvent.getName();
        // Stored as given; SegmentTracker passes ImmutableMaps built per message.
        this.properties = properties;
        this.context = context;
        this.anonymousId = anonymousId;
        // Instant.toString yields ISO-8601 in UTC with a trailing Z.
        this.timestamp = timestamp.toString();
    }

    public String getEvent() {
        return event;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TrackMessage{" +
            "event='" + event + '\'' +
            ", properties=" + properties +
            ", context=" + context +
            ", anonymousId='" + anonymousId + '\'' +
            ", timestamp='" + timestamp + '\'' +
            '}';
    }

    public static TrackMessage create(TrackEvent trackEvent,
                                      Map<String, String> properties,
                                      Map<String, Object> context,
                                      Instant timestamp) {
        // The anonymous id is random per message, not per visitor, so separate calls for one user
        // get different ids.
        return new TrackMessage(trackEvent, properties, context, UniqueId.random().getValue(), timestamp);
    }

}
