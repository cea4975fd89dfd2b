/*
 * Holds the sign-in polling interval and the minimum gap between logged connection errors, both
 * read from JSON; 3 seconds and 5 minutes are used when a property is absent or null.
 */
package com.torronix.buildcache.common.parent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

@ConfigMarker
@Internal
public final class ParentNodeSessionConfig {

    private static final Duration DEFAULT_CONNECTION_ERROR_LOG_FREQUENCY = Duration.ofMinutes(5);
    private static final Duration DEFAULT_SIGN_IN_FREQUENCY = Duration.ofSeconds(3);
    final Duration signInFrequency;
    final Duration connectionErrorLogFrequency;

    public ParentNodeSessionConfig(@JsonProperty("signInFrequency") Duration signInFrequency,
                                   @JsonProperty("connectionErrorLogLimit") Duration connectionErrorLogFrequency) {
        this.signInFrequency = MoreObjects.firstNonNull(signInFrequency, DEFAULT_SIGN_IN_FREQUENCY);
        this.connectionErrorLogFrequency = MoreObjects.firstNonNull(connectionErrorLogFrequency, DEFAULT_CONNECTION_ERROR_LOG_FREQUENCY);
    }

}
