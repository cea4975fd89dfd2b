package com.torronix.ratpack.usertracking.segment;

/**
 * An event sent to Segment.
 */
public interface TrackEvent {

    /**
     * The event name Segment records, sent as the message's "event" field.
     */
    String getName();

}
