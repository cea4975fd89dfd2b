/*
 * Immutable descriptor holding three long totals: itemsPurged, sizePurged and duration. Jackson
 * fills them through the annotated constructor by matching JSON property names. Missing numeric
 * properties would bind as zero, because the fields are primitives.
 */
package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

@Internal
public final class PurgeCompleteEvent_1 implements CacheEventDescriptor {

    public final long itemsPurged;
    public final long sizePurged;
    public final long duration;

    public PurgeCompleteEvent_1(@JsonProperty("itemsPurged") long itemsPurged,
                                @JsonProperty("sizePurged") long sizePurged,
                                @JsonProperty("duration") long duration) {
        this.itemsPurged = itemsPurged;
        this.sizePurged = sizePurged;
        this.duration = duration;
    }
}
