/*
 * Immutable descriptor holding a key and a client. Jackson binds both through the @JsonProperty
 * constructor.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class MissEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final String client;

    public MissEvent_1(@JsonProperty("key") String key, @JsonProperty("client") String client) {
        this.key = key;
        this.client = client;
    }
}
