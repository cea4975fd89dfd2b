/*
 * Configuration for asset serving, built by Jackson through the annotated constructor. Each absent
 * property falls back to a default.
 */
package com.torronix.ratpack.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@ConfigMarker
@Internal
public final class AssetsConfig {
    final String resourcePath;
    final String appPath;
    final boolean checksummed;

    public AssetsConfig(@JsonProperty("resourcePath") String resourcePath,
                        @JsonProperty("appPath") String appPath,
                        @JsonProperty("checksummed") Boolean checksummed) {
        // Both paths default to "assets" and checksummed defaults to true. An empty config
        // therefore serves checksummed assets under the /assets prefix.
        this.resourcePath = MoreObjects.firstNonNull(resourcePath, "assets");
        this.appPath = MoreObjects.firstNonNull(appPath, "assets");
        this.checksummed = MoreObjects.firstNonNull(checksummed, true);
    }
}
