/*
 * Immutable descriptor holding a key, size, client and an overwrite flag. Jackson fills them
 * through the @JsonProperty constructor. Because size and overwrite are primitives, absent JSON
 * values for them become 0 and false.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class StoreEvent_1 implements CacheEventDescriptor {

    public final String key;
    public final long size;
    public final String client;
    public final boolean overwrite;

    public StoreEvent_1(@JsonProperty("key") String key,
                        @JsonProperty("size") long size,
                        @JsonProperty("client") String client,
                        @JsonProperty("overwrite") boolean overwrite) {
        this.key = key;
        this.size = size;
        this.client = client;
        this.overwrite = overwrite;
    }
}
