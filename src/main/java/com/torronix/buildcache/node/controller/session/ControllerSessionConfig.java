/*
 * Holds the two check-in timings read from JSON, filling in a default for any absent value.
 */
package com.torronix.buildcache.node.controller.session;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.time.Duration;

import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public final class ControllerSessionConfig {

    public final Duration checkInInterval;
    public final Duration checkInCheckInterval;

    public ControllerSessionConfig(
        @JsonProperty("checkInInterval") Duration checkInInterval,
        @JsonProperty("checkInCheckInterval") Duration checkInCheckInterval
    ) {
        // checkInInterval (default 15 minutes) is the gap CheckInService leaves between check-ins;
        // checkInCheckInterval (default 5 seconds) is how often it polls to see whether one is
        // due.
        this.checkInInterval = MoreObjects.firstNonNull(checkInInterval, Duration.ofMinutes(15));
        this.checkInCheckInterval = MoreObjects.firstNonNull(checkInCheckInterval, Duration.ofSeconds(5));
    }
}
