/*
 * Receives cache events as the application's EventListener and hands each one, wrapped as a
 * CacheEvents request event, to DrainingEventSender for buffering and delivery.
 */
package com.torronix.buildcache.node.event;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.events.EventListener;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1.Request;

import java.time.Instant;

@Singleton
final class CacheEventListener implements EventListener {

    private final DrainingEventSender eventSender;

    @Inject
    CacheEventListener(DrainingEventSender eventSender) {
        this.eventSender = eventSender;
    }

    @Override
    public void onEvent(Instant timestamp, long ordinal, CacheEventDescriptor event) {
        // The timestamp is reduced to epoch milliseconds, which drops any sub-millisecond
        // precision, and the ordinal is passed through unchanged.
        eventSender.submit(Request.Event.of(timestamp.toEpochMilli(), ordinal, event));
    }
}
