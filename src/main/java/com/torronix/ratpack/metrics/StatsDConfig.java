/*
 * Immutable StatsD reporter settings, filled by Jackson. MetricsModule checks host and port to
 * enable the feature. MetricsReporterService passes host and port to the reporter build, prefix to
 * the metric prefix, and both regex lists to the metric filter.
 */
package com.torronix.ratpack.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.util.List;

@ConfigMarker
@Internal
public final class StatsDConfig {
    private final String host;
    /**
     * Zero disables the StatsD feature through the check in MetricsModule.
     */
    private final int port;
    private final String prefix;
    private final List<String> excludeFilterRegexs;
    private final List<String> includeFilterRegexs;

    public StatsDConfig(
            @JsonProperty("host") String host,
            @JsonProperty("port") int port,
            @JsonProperty("prefix") String prefix,
            @JsonProperty("excludeFilterRegexs") List<String> excludeFilterRegexs,
            @JsonProperty("includeFilterRegexs") List<String> includeFilterRegexs
    ) {
        this.host = host;
        this.port = port;
        this.prefix = prefix;
        this.excludeFilterRegexs = excludeFilterRegexs;
        this.includeFilterRegexs = includeFilterRegexs;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<String> getExcludeFilterRegexs() {
        return excludeFilterRegexs;
    }

    public List<String> getIncludeFilterRegexs() {
        return includeFilterRegexs;
    }

    /**
     * With a null host and port 0 these defaults never pass the StatsD feature check, so no StatsD
     * reporter is built from them.
     */
    public static StatsDConfig defaults() {
        return new StatsDConfig(null, 0, "prefix", null, null);
    }
}
