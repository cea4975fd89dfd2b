/*
 * Holds replication timings and a copy limit read from JSON, with a default for each property that
 * is absent or null.
 */
package com.torronix.buildcache.common.replication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

/**
* Configuration for node2node replication functionality.
*/
@ConfigMarker
@Internal
public final class Node2NodeReplicationConfig {
    final Duration catalogSyncFrequency;
    final Duration catalogCacheDuration;
    final Duration getCacheEntryErrorBackOffInterval;
    final Duration errorReportingFrequency;
    /**
     * The only public field; the Duration fields are package-private.
     */
    public final int maxConcurrentPreemptiveCopies;

    public Node2NodeReplicationConfig(@JsonProperty("catalogSyncFrequency") Duration catalogSyncFrequency,
                                      @JsonProperty("catalogCacheDuration") Duration catalogCacheDuration,
                                      @JsonProperty("getCacheEntryErrorBackOffInterval") Duration getCacheEntryErrorBackOffInterval,
                                      @JsonProperty("errorReportingFrequency") Duration errorReportingFrequency,
                                      @JsonProperty("maxConcurrentPreemptiveCopies") Integer maxConcurrentPreemptiveCopies) {
        // Defaults are catalogSyncFrequency 1 second, catalogCacheDuration 30 seconds,
        // getCacheEntryErrorBackOffInterval 3 seconds and errorReportingFrequency 30 minutes.
        this.catalogSyncFrequency = MoreObjects.firstNonNull(catalogSyncFrequency, Duration.ofSeconds(1));
        this.catalogCacheDuration = MoreObjects.firstNonNull(catalogCacheDuration, Duration.ofSeconds(30));
        this.getCacheEntryErrorBackOffInterval = MoreObjects.firstNonNull(getCacheEntryErrorBackOffInterval, Duration.ofSeconds(3));
        this.errorReportingFrequency = MoreObjects.firstNonNull(errorReportingFrequency, Duration.ofMinutes(30));
        // The limit is taken as a boxed Integer, so an absent property arrives as null and falls
        // back to 10.
        this.maxConcurrentPreemptiveCopies = MoreObjects.firstNonNull(maxConcurrentPreemptiveCopies, 10);
    }
}
