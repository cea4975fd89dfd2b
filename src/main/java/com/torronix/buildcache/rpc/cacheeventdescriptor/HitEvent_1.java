/*
 * Descriptor holding a key, size and client, bound from JSON by Jackson through the annotated
 * constructor. Unlike the other descriptors shown, the class is not declared final.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public class HitEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final long size;
    public final String client;

    public HitEvent_1(@JsonProperty("key") String key,
                      @JsonProperty("size") long size,
                      @JsonProperty("client") String client) {
        this.key = key;
        this.size = size;
        this.client = client;
    }
}
