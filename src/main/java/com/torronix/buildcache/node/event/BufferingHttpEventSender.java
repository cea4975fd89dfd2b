/*
 * Holds cache events in a bounded in-memory FIFO queue until a caller drains them in batches and
 * posts each batch to the controller's CACHE_EVENTS endpoint. enqueue stamps each event with the
 * time it was queued, or drops and counts it once the queue reaches its configured limit.
 * drainBatch removes up to a given number of events and resolves to how many it took. The queue
 * and counters are concurrent structures shared by enqueuing and draining threads, and queue
 * traffic, size, drops, batch size and flush time are published as metrics.
 */
package com.torronix.buildcache.node.event;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.node.controller.client.ControllerClientException;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1.Request;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1.Response;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;

/**
 * Buffers events from CacheEventListener.
 */
@Singleton
final class BufferingHttpEventSender {

    private static final Logger LOG = LoggerFactory.getLogger(BufferingHttpEventSender.class);

    private static final Promise<Integer> EMPTY_RESULT = Promise.value(0);

    private final ControllerClient controllerClient;
    private final Clock clock;

    private final Queue<QueuedEvent> queue = new ConcurrentLinkedQueue<>();
    private final int maxQueueSize;
    /**
     * Tracks the queue length beside the queue, so the capacity check and the size gauge read a
     * counter instead of walking the linked queue.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    private final AtomicInteger droppedCount = new AtomicInteger();

    private final Meter enqueueMeter;
    private final Meter dequeueMeter;
    private final Histogram batchSizeHistogram;
    private final Timer batchFlushTimer;

    @Inject
    BufferingHttpEventSender(HttpEventSenderConfig config, ControllerClient controllerClient, MetricRegistry metricRegistry, Clock clock) {
        this.controllerClient = controllerClient;
        this.clock = clock;
        this.maxQueueSize = config.maxEventQueueSize;
        this.enqueueMeter = metricRegistry.meter("buildcache.event.sender.queue.enqueue");
        this.dequeueMeter = metricRegistry.meter("buildcache.event.sender.queue.dequeue");
        metricRegistry.register("buildcache.event.sender.queue.size", (Gauge<Integer>) queueSize::get);
        // The histogram and timer use a one-minute sliding window, so their statistics cover only
        // batches from the last minute.
        this.batchSizeHistogram = metricRegistry.register("buildcache.event.sender.batch.size", new Histogram(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES)));
        this.batchFlushTimer = metricRegistry.register("buildcache.event.sender.batch.flush.time", new Timer(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES)));
        metricRegistry.register("buildcache.event.sender.queue.dropped", (Gauge<Integer>) droppedCount::get);
    }

    void enqueue(Request.Event<? extends CacheEventDescriptor> event) {
        // With the default limit of 1,000,000, the event arriving while 1,000,000 are queued is
        // not stored: it is counted in droppedCount and logged instead.
        if (queueSize.get() < maxQueueSize) {
            queue.offer(new QueuedEvent(clock.instant(), event));
            queueSize.incrementAndGet();
            enqueueMeter.mark();
        } else {
            droppedCount.getAndIncrement();
            LOG.warn("Event queue is at full capacity, dropping event " + event.toString());
        }
    }

    int size() {
        return queue.size();
    }

    Optional<Instant> oldestQueuedAt() {
        // The head of the FIFO queue is the oldest event; an empty queue yields an empty Optional.
        return Optional.ofNullable(queue.peek()).map(e -> e.queuedAt);
    }

    Promise<Integer> drainBatch(int maxEvents) {
        // Returns the shared zero promise, without building a deferred one, when nothing is
        // queued.
        if (queue.isEmpty()) {
            return EMPTY_RESULT;
        }

        // Promise.flatten defers the polling until the returned promise is subscribed, so events
        // leave the queue only when a caller consumes the result.
        return Promise.flatten(() -> {
            int batchSize = 0;
            List<Request.Event<? extends CacheEventDescriptor>> events = Lists.newArrayList();
            // Takes at most maxEvents events. With 2,500 queued and maxEvents 1000, the loop stops
            // at 1000 and leaves 1,500 for the next drain; a maxEvents of zero or less takes
            // nothing.
            while (queue.peek() != null && batchSize < maxEvents) {
                QueuedEvent e = queue.poll();
                queueSize.decrementAndGet();
                dequeueMeter.mark();
                events.add(e.event);
                batchSize++;
            }

            // Covers a queue emptied between the isEmpty check and this deferred run, as well as a
            // non-positive maxEvents.
            if (batchSize == 0) {
                return EMPTY_RESULT;
            }

            // The count is copied to an effectively final local so the map lambda can return it.
            // The promise resolves to the number taken from the queue, including when sendEvents
            // turns a ControllerClientException into a null response.
            int finalBatchSize = batchSize;
            batchSizeHistogram.update(finalBatchSize);
            return sendEvents(events)
                .time(d -> batchFlushTimer.update(d.toMillis(), TimeUnit.MILLISECONDS))
                .map(v -> finalBatchSize);
        });
    }

    private Promise<Response> sendEvents(List<Request.Event<? extends CacheEventDescriptor>> events) {
        // A ControllerClientException yields no response, so the batch still counts as drained, and
        // the polled events are not put back. Other errors still propagate.
        return controllerClient.call(Node2ControllerEndpoints.CACHE_EVENTS, new Request(events))
            .mapError(ControllerClientException.class, e -> null);
    }

    /**
     * Pairs an event with the clock instant at which it was enqueued, which oldestQueuedAt exposes
     * for the age check.
     */
    private static final class QueuedEvent {

        private final Instant queuedAt;
        private final Request.Event<? extends CacheEventDescriptor> event;

        private QueuedEvent(Instant queuedAt, Request.Event<? extends CacheEventDescriptor> buildCacheEvent) {
            this.queuedAt = queuedAt;
            this.event = buildCacheEvent;
        }

    }
}
