/*
 * Sets how often errors may be logged for each session, read from the
 * maxPerSessionErrorLogFrequency property. A missing or null value falls back to five minutes.
 * RpcErrorHandler uses it as the interval for throttling its logs.
 */
package com.torronix.buildcache.rpc.meta.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

@ConfigMarker
@Internal
public final class RpcEndpointErrorConfig {
    private static final Duration defaultLogFrequency = Duration.ofMinutes(5);

    public final Duration maxPerSessionErrorLogFrequency;

    public RpcEndpointErrorConfig(@JsonProperty("maxPerSessionErrorLogFrequency") Duration maxPerSessionErrorLogFrequency) {
        this.maxPerSessionErrorLogFrequency = MoreObjects.firstNonNull(maxPerSessionErrorLogFrequency, defaultLogFrequency);
    }
}
