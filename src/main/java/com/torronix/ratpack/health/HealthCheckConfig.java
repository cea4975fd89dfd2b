/*
 * Holds the health check polling interval bound from configuration; the poller uses it as its
 * period and the health handlers pass it to CacheHeaders.apply.
 */
package com.torronix.ratpack.health;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

/**
 * Health check polling configuration
 */
@ConfigMarker
@Internal
public final class HealthCheckConfig {
    private final static Duration DEFAULT_POLLING_INTERVAL = Duration.ofMinutes(1);

    private Duration pollingInterval;

    public HealthCheckConfig(
        @JsonProperty("pollingInterval") Duration pollingInterval
    ) {
        // A config that omits pollingInterval, so that Jackson passes null, falls back to one
        // minute.
        this.pollingInterval = MoreObjects.firstNonNull(pollingInterval, DEFAULT_POLLING_INTERVAL);
    }

    public Duration getPollingInterval() {
        return pollingInterval;
    }
}
