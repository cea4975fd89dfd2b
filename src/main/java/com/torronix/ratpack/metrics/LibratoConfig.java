/*
 * Immutable settings for the Librato reporter, filled by Jackson through the annotated
 * constructor. MetricsModule enables the Librato feature only when username, token and source are
 * all non-blank. MetricsReporterService then reads every field to build the reporter.
 */
package com.torronix.ratpack.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.util.List;

@ConfigMarker
@Internal
public final class LibratoConfig {
    private final String username;
    private final String token;
    private final String source;
    private final boolean deleteIdleStats;
    /**
     * Passed as the exclude list, with no include list, when the Librato metric filter is built;
     * it may be null.
     */
    private final List<String> excludeFilterRegexs;

    public LibratoConfig(
            @JsonProperty("username") String username,
            @JsonProperty("token") String token,
            @JsonProperty("source") String source,
            @JsonProperty("deleteIdleStats") Boolean deleteIdleStats,
            @JsonProperty("excludeFilterRegexs") List<String> excludeFilterRegexs
    ) {
        this.username = username;
        this.token = token;
        this.source = source;
        // A null or missing JSON value becomes true, so idle stats are deleted unless the config
        // sets false.
        this.deleteIdleStats = deleteIdleStats == null ? true : deleteIdleStats;
        this.excludeFilterRegexs = excludeFilterRegexs;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getSource() {
        return source;
    }

    public boolean getDeleteIdleStats() {
        return deleteIdleStats;
    }

    public List<String> getExcludeFilterRegexs() {
        return excludeFilterRegexs;
    }

    /**
     * Username and token are null here, so the Librato feature's config check fails and no Librato
     * reporter is built from these defaults.
     */
    public static LibratoConfig defaults() {
        return new LibratoConfig(null, null,"source", false, null);
    }

}
