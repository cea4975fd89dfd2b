/*
 * Holds the store's settings as read from JSON, filling in a default for each one left null.
 */
package com.torronix.buildcache.core.store;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

@ConfigMarker
@Internal
public final class BuildCacheStoreConfig {

    public final Duration evictionInterval;

    public final Duration indexPersistInterval;

    public final Path cacheDirectory;

    public BuildCacheStoreConfig(@JsonProperty("evictionInterval") Duration evictionInterval,
                                 @JsonProperty("indexPersistInterval") Duration indexPersistInterval,
                                 @JsonProperty("rootPath") Path path) {
        // A missing JSON property arrives as null and falls back to five seconds.
        this.evictionInterval = MoreObjects.firstNonNull(evictionInterval, Duration.ofSeconds(5));
        // Falls back to ten minutes when absent.
        this.indexPersistInterval = MoreObjects.firstNonNull(indexPersistInterval, Duration.ofMinutes(10));
        // The JSON property is named rootPath while the field is cacheDirectory; with no value the
        // store lives under /tmp/gradle/build-cache/store.
        this.cacheDirectory  = MoreObjects.firstNonNull(path, Paths.get("/tmp/gradle/build-cache/store"));
    }

    /**
     * Sets only the directory, so both intervals take their defaults.
     */
    public static BuildCacheStoreConfig forRootPath(Path rootPath) {
        return new BuildCacheStoreConfig(null, null, rootPath);
    }
}
