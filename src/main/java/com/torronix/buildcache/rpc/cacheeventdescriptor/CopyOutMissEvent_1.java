/*
 * Immutable descriptor holding a key, client and node, all strings. Jackson builds it through the
 * @JsonProperty constructor, and the public final fields expose the values as given.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class CopyOutMissEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final String client;
    public final String node;

    public CopyOutMissEvent_1(@JsonProperty("key") String key,
                              @JsonProperty("client") String client,
                              @JsonProperty("node") String node) {
        this.key = key;
        this.client = client;
        this.node = node;
    }
}
