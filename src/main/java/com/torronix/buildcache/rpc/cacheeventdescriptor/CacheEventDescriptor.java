package com.torronix.buildcache.rpc.cacheeventdescriptor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torronix.annotations.Internal;

/**
 * Payload of one cache event sent to the controller. Each descriptor is written with its type name
 * so it can be read back as its concrete class; a new descriptor must be added to JsonSubTypes or
 * it cannot be deserialized.
 */
@Internal
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "InitEvent_1", value = InitEvent_1.class),
    @JsonSubTypes.Type(name = "StoreEvent_1", value = StoreEvent_1.class),
    @JsonSubTypes.Type(name = "RedundantStoreEvent_1", value = RedundantStoreEvent_1.class),
    @JsonSubTypes.Type(name = "HitEvent_1", value = HitEvent_1.class),
    @JsonSubTypes.Type(name = "MissEvent_1", value = MissEvent_1.class),
    @JsonSubTypes.Type(name = "EvictionEvent_1", value = EvictionEvent_1.class),
    @JsonSubTypes.Type(name = "PurgeStartEvent_1", value = PurgeStartEvent_1.class),
    @JsonSubTypes.Type(name = "PurgeItemEvent_1", value = PurgeItemEvent_1.class),
    @JsonSubTypes.Type(name = "PurgeCompleteEvent_1", value = PurgeCompleteEvent_1.class),
    @JsonSubTypes.Type(name = "CopyInEvent_1", value = CopyInEvent_1.class),
    @JsonSubTypes.Type(name = "CopyInMissEvent_1", value = CopyInMissEvent_1.class),
    @JsonSubTypes.Type(name = "CopyOutEvent_1", value = CopyOutEvent_1.class),
    @JsonSubTypes.Type(name = "CopyOutMissEvent_1", value = CopyOutMissEvent_1.class)
})
public interface CacheEventDescriptor {
}
