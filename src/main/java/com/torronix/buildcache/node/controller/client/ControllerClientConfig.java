/*
 * Holds timing settings for the controller client, read from configuration through the
 * Jackson-annotated constructor. Each setting that is left out falls back to a fixed default, so
 * every field is non-null after construction.
 */
package com.torronix.buildcache.node.controller.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

@ConfigMarker
@Internal
public final class ControllerClientConfig {

    public final Duration shutdownGracePeriod;
    public final Duration connectTimeout;
    public final Duration readTimeout;
    public final Duration maxRetryDelay;
    public final Duration retryDelayIncrement;

    public ControllerClientConfig(
        @JsonProperty("shutdownGracePeriod") Duration shutdownGracePeriod,
        @JsonProperty("connectTimeout") Duration connectTimeout,
        @JsonProperty("readTimeout") Duration readTimeout,
        @JsonProperty("maxRetryDelay") Duration maxRetryDelay,
        @JsonProperty("retryDelayIncrement") Duration retryDelayIncrement
    ) {
        // firstNonNull keeps the configured value when present; for example, an omitted
        // connectTimeout becomes 5 seconds, while a configured 2 seconds is kept.
        this.shutdownGracePeriod = MoreObjects.firstNonNull(shutdownGracePeriod, Duration.ofSeconds(15));
        this.connectTimeout = MoreObjects.firstNonNull(connectTimeout, Duration.ofSeconds(5));
        this.readTimeout = MoreObjects.firstNonNull(readTimeout, Duration.ofSeconds(10));
        this.maxRetryDelay = MoreObjects.firstNonNull(maxRetryDelay, Duration.ofSeconds(5));
        // The increment default is much finer than the 5 second maxRetryDelay default: 50 ms
        // against 5000 ms, a ratio of 100.
        this.retryDelayIncrement = MoreObjects.firstNonNull(retryDelayIncrement, Duration.ofMillis(50));
    }
}
