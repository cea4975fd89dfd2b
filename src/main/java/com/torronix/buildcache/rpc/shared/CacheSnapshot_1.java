/*
 * Carries a cache's current item count and byte size together with its target-size and
 * maximum-artifact-size settings.
 */
package com.torronix.buildcache.rpc.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.Min;

@Internal
public final class CacheSnapshot_1 {

    @Min(0)
    public final long sizeNumItems;
    @Min(0)
    public final long sizeBytes;
    @Min(0)
    public final long settingTargetCacheSize;
    @Min(0)
    public final long settingMaxArtifactSize;

    public CacheSnapshot_1(
        @JsonProperty("sizeNumItems") long sizeNumItems,
        @JsonProperty("sizeBytes") long sizeBytes,
        @JsonProperty("settingTargetCacheSize") long settingTargetCacheSize,
        @JsonProperty("settingMaxArtifactSize") long settingMaxArtifactSize
    ) {
        this.sizeNumItems = sizeNumItems;
        this.sizeBytes = sizeBytes;
        this.settingTargetCacheSize = settingTargetCacheSize;
        this.settingMaxArtifactSize = settingMaxArtifactSize;
    }

}
