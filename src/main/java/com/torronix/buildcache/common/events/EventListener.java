/*
 * Callback interface through which the emitter delivers each cache event together with its
 * timestamp and sequence number.
 */
package com.torronix.buildcache.common.events;

import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;

import java.time.Instant;

public interface EventListener {

    void onEvent(Instant timestamp, long sequenceNumber, CacheEventDescriptor descriptor);

}
