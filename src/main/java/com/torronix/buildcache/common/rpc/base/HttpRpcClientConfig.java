/*
 * Holds the HTTP RPC client settings that are read from JSON. Each property that is absent or null
 * is replaced by a fixed default, so after construction every field has a value.
 */
package com.torronix.buildcache.common.rpc.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

@ConfigMarker
@Internal
public final class HttpRpcClientConfig {

    private static final int DEFAULT_POOL_SIZE = 20;
    private static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in an int.
     */
    private static final int DEFAULT_MAX_RESPONSE_LENGTH = 100 * 1024 * 1024; // 100 MB

    /**
     * These fields are package-private so that RpcClientModule can read them directly when it
     * builds the client.
     */
    final int poolSize;
    final Duration connectionTimeout;
    final Duration readTimeout;
    final int maxResponseLength;

    public HttpRpcClientConfig(
        @JsonProperty("poolSize") Integer poolSize,
        @JsonProperty("connectionTimeout") Duration connectionTimeout,
        @JsonProperty("readTimeout") Duration readTimeout,
        @JsonProperty("maxResponseLength") Integer maxResponseLength
    ) {
        // firstNonNull keeps the given value unless it is null. For example, a config that omits
        // poolSize gets 20, and one that omits readTimeout gets 30 seconds.
        this.poolSize = MoreObjects.firstNonNull(poolSize, DEFAULT_POOL_SIZE);
        this.connectionTimeout = MoreObjects.firstNonNull(connectionTimeout, DEFAULT_CONNECTION_TIMEOUT);
        this.readTimeout = MoreObjects.firstNonNull(readTimeout, DEFAULT_READ_TIMEOUT);
        this.maxResponseLength = MoreObjects.firstNonNull(maxResponseLength, DEFAULT_MAX_RESPONSE_LENGTH);
    }

}
