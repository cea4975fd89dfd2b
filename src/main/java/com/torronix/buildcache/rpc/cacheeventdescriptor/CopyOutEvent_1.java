/*
 * Immutable descriptor holding a key, size, client and node. Jackson creates it through the
 * annotated constructor, binding each JSON property to the parameter of that name. The public
 * final fields expose the values exactly as passed in.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class CopyOutEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final long size;
    public final String client;
    public final String node;

    public CopyOutEvent_1(@JsonProperty("key") String key,
                          @JsonProperty("size") long size,
                          @JsonProperty("client") String client,
                          @JsonProperty("node") String node) {
        this.key = key;
        this.size = size;
        this.client = client;
        this.node = node;
    }
}
