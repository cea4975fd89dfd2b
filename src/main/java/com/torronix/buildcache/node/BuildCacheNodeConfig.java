/*
 * Holds the node's eviction and index persistence intervals, which Jackson fills from the
 * evictionInterval and indexPersistInterval properties through the annotated constructor. Either
 * value may be null when its property is absent, so readers must handle a missing interval.
 * Guice's @Singleton makes an injector share one instance.
 */
package com.torronix.buildcache.node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Singleton;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import java.time.Duration;

import ratpack.api.Nullable;

@ConfigMarker
@Internal
@Singleton
public final class BuildCacheNodeConfig {

    @Nullable
    public final Duration evictionInterval;

    @Nullable
    public final Duration indexPersistInterval;

    @JsonCreator
    @VisibleForTesting
    public BuildCacheNodeConfig(@JsonProperty("evictionInterval") Duration evictionInterval,
                         @JsonProperty("indexPersistInterval") Duration indexPersistInterval) {
        this.evictionInterval = evictionInterval;
        this.indexPersistInterval = indexPersistInterval;
    }

}
