/*
 * Binds both event senders and routes the application's EventListener to CacheEventListener, which
 * wires cache events into the buffered sending path.
 */
package com.torronix.buildcache.node.event;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.common.events.EventListener;

public final class EventModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DrainingEventSender.class);
        bind(BufferingHttpEventSender.class);
        bind(EventListener.class).to(CacheEventListener.class);
    }

}
