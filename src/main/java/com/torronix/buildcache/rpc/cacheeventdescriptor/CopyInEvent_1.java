/*
 * Immutable descriptor holding a key, size, duration and node. Jackson builds it through the
 * constructor, matching each JSON property to the @JsonProperty parameter of the same name. The
 * class has no setters or default constructor, so the public final fields keep those values.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class CopyInEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final long size;
    public final long duration;
    public final String node;

    public CopyInEvent_1(@JsonProperty("key") String key,
                         @JsonProperty("size") long size,
                         @JsonProperty("duration") long duration,
                         @JsonProperty("node") String node) {
        this.key = key;
        this.size = size;
        this.duration = duration;
        this.node = node;
    }
}
