/*
 * Holds the event-sending settings read from JSON, substituting a default for each absent value.
 */
package com.torronix.buildcache.node.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.time.Duration;

import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public class HttpEventSenderConfig {

    private final static Duration DEFAULT_BUFFER_WINDOW = Duration.ofSeconds(2);
    private final static int DEFAULT_BATCH_SIZE = 1000;
    /**
     * The default queue holds 1000 default batches: 1000 × 1000 = 1,000,000 events.
     */
    private final static int DEFAULT_QUEUE_SIZE = 1000 * DEFAULT_BATCH_SIZE;

    /**
     * bufferWindow is both the delay before a scheduled drain and the age past which a full batch
     * triggers another drain at once. maxWriteBatchSize caps events per request, and
     * maxEventQueueSize caps buffered events before new ones are dropped.
     */
    public final Duration bufferWindow;
    public final int maxWriteBatchSize;
    public final int maxEventQueueSize;

    public HttpEventSenderConfig(
        @JsonProperty("bufferWindow") Duration bufferWindow,
        @JsonProperty("maxWriteBatchSize") Integer maxWriteBatchSize,
        @JsonProperty("maxEventQueueSize") Integer maxEventQueueSize
    ) {
        this.bufferWindow = MoreObjects.firstNonNull(bufferWindow, DEFAULT_BUFFER_WINDOW);
        this.maxWriteBatchSize = MoreObjects.firstNonNull(maxWriteBatchSize, DEFAULT_BATCH_SIZE);
        this.maxEventQueueSize = MoreObjects.firstNonNull(maxEventQueueSize, DEFAULT_QUEUE_SIZE);
    }

}
