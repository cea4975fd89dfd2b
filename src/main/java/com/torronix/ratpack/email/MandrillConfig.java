/*
 * Configuration bound from JSON properties for the HTTP email sender: API key, endpoint parts,
 * throttle size and timeouts. MandrillEmailSender reads it when building its throttle, URL and
 * request timeouts. EmailModule treats a null or empty API key as disabling the feature.
 */
package com.torronix.ratpack.email;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public final class MandrillConfig {

    private final String apiKey;
    private final String baseUrl;
    private final String sendMessagePath;
    private final int throttle;
    private final long readTimeoutMillis;
    private final long connectionTimeoutMillis;

    /**
     * Every value arrives through the named JSON properties. A missing int or long property leaves
     * a 0 here; nothing in this class rejects it.
     */
    public MandrillConfig(@JsonProperty("apiKey") String apiKey,
                          @JsonProperty("baseUrl") String baseUrl,
                          @JsonProperty("sendMessagePath") String sendMessagePath,
                          @JsonProperty("throttle") int throttle,
                          @JsonProperty("readTimeoutMillis") long readTimeoutMillis,
                          @JsonProperty("connectionTimeoutMillis") long connectionTimeoutMillis) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.sendMessagePath = sendMessagePath;
        this.throttle = throttle;
        this.readTimeoutMillis = readTimeoutMillis;
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Plain string concatenation with no separator added. For example, base "B" and path "/send"
     * give "B/send", so one of the two must carry the slash.
     */
    public String getSendMessageUrl() {
        return baseUrl + sendMessagePath;
    }

    /**
     * Passed to ThrottleMetrics.createThrottle as the throttle size for concurrent send requests.
     */
    public int getThrottle() {
        return throttle;
    }

    /**
     * Milliseconds; converted with Duration.ofMillis when each request is configured.
     */
    public long getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public long getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }
}
