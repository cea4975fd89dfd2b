/*
 * Immutable descriptor holding a key and a long size. Jackson binds both from JSON through the
 * annotated constructor.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class PurgeItemEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final long size;

    public PurgeItemEvent_1(@JsonProperty("key") String key, @JsonProperty("size") long size) {
        this.key = key;
        this.size = size;
    }
}
