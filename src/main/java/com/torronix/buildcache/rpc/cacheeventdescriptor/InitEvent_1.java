/*
 * Immutable descriptor holding two long counters, items and size. Jackson binds them from JSON
 * properties of the same names.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class InitEvent_1 implements CacheEventDescriptor {

    public final long items;
    public final long size;

    public InitEvent_1(@JsonProperty("items") long items, @JsonProperty("size") long size) {
        this.items = items;
        this.size = size;
    }
}
