/*
 * Supplies the label for cache metric names: the configured baseName, suffixed with the DYNO
 * environment variable when it is set.
 */
package com.torronix.ratpack.caching;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

@Internal
@ConfigMarker
public final class CachingConfig {

    private final String baseName;
    private final String dyno;

    @VisibleForTesting
    public CachingConfig(@JsonProperty("baseName") String baseName) {
        this.baseName = baseName;
        this.dyno = System.getenv("DYNO");
    }

    /**
     * Example: baseName "api" with DYNO "worker-2" gives "api-worker-2"; without DYNO it stays
     * "api".
     */
    String resolvedName() {
        return dyno != null ? baseName + "-" + dyno : baseName;
    }
}
