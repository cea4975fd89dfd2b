/*
 * Top-level metrics settings, built from JSON or injected by Guice. RequestTimingHandlerImpl reads
 * the blacklist regex. The Librato and StatsD parts are checked by the feature conditions in
 * MetricsModule and used by MetricsReporterService to build reporters.
 */
package com.torronix.ratpack.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Inject;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public final class MetricsConfig {
    private final String requestTimingBlackListRegex;
    private final LibratoConfig librato;
    private final StatsDConfig statsD;

    @Inject
    public MetricsConfig(
            @JsonProperty("requestTimingBlackListRegex") String requestTimingBlackListRegex,
            @JsonProperty("librato") LibratoConfig librato,
            @JsonProperty("statsd") StatsDConfig statsd) {
        this.requestTimingBlackListRegex = requestTimingBlackListRegex;
        this.librato = librato;
        // The JSON key is lowercase "statsd" even though the field and getter use statsD.
        this.statsD = statsd;
    }

    public String getRequestTimingBlackListRegex() {
        return requestTimingBlackListRegex;
    }

    public LibratoConfig getLibrato() {
        return librato;
    }

    public StatsDConfig getStatsD() {
        return statsD;
    }

    /**
     * The empty blacklist regex is compiled by RequestTimingHandlerImpl; with matches() it
     * blacklists only an empty request path.
     */
    public static MetricsConfig defaults() {
        return new MetricsConfig("", LibratoConfig.defaults(), StatsDConfig.defaults());
    }
}
