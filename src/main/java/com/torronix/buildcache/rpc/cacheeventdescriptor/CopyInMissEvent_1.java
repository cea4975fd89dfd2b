/*
 * Immutable descriptor holding only a key and a node. Jackson builds it through the @JsonProperty
 * constructor from JSON fields with the same names.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class CopyInMissEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final String node;

    public CopyInMissEvent_1(@JsonProperty("key") String key, @JsonProperty("node") String node) {
        this.key = key;
        this.node = node;
    }
}
