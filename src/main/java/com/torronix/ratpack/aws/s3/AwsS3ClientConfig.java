/*
 * Holds the read and connection timeouts that S3Client applies to every request, bound by Jackson
 * through the constructor from the "readTimeout" and "connectionTimeout" properties.
 */
package com.torronix.ratpack.aws.s3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

@Internal
@ConfigMarker
public final class AwsS3ClientConfig {

    public final Duration readTimeout;
    public final Duration connectionTimeout;

    public AwsS3ClientConfig(@JsonProperty("readTimeout") Duration readTimeout, @JsonProperty("connectionTimeout") Duration connectionTimeout) {
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;
    }
}
