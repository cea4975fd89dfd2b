package com.torronix.buildcache.common.events;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public final class EventEmitter {

    private final Clock clock;
    private final EventListener listener;
    /**
     * One counter per singleton. getAndIncrement gives each publish a distinct number from 0 under
     * concurrency, though clock order and sequence order may differ between threads.
     */
    private final AtomicLong sequence = new AtomicLong();

    @Inject
    public EventEmitter(Clock clock, EventListener listener) {
        this.clock = clock;
        this.listener = listener;
    }

    public void publish(CacheEventDescriptor descriptor) {
        listener.onEvent(clock.instant(), sequence.getAndIncrement(), descriptor);
    }

}
