/*
 * Decides when BufferingHttpEventSender is drained. submit queues an event and, if no drain is
 * pending, schedules one a bufferWindow later. The drain runs in a forked execution and sends one
 * batch. It repeats at once while batches come back full and the oldest remaining event is older
 * than the window, then clears the pending flag and reschedules if events remain and the
 * controller is connected. On stop, scheduled drains return without sending, and the buffer is
 * drained batch by batch until it is empty or the controller is disconnected.
 */
package com.torronix.buildcache.node.event;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1.Request;
import com.torronix.ratpack.concurrency.Fork;
import com.torronix.ratpack.util.Lifecycle.LifecycleListener;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.service.DependsOn;
import ratpack.service.StopEvent;

@Singleton
@DependsOn(NodeSettingsManager.class)
final class DrainingEventSender implements LifecycleListener {

    private static final Logger LOG = LoggerFactory.getLogger(DrainingEventSender.class);


    private final HttpEventSenderConfig config;
    private final ControllerClient controllerClient;
    private final BufferingHttpEventSender buffer;
    private final ExecController execController;
    private final Clock clock;

    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * True while a drain is scheduled or running. The compareAndSet in scheduleDrain keeps at most
     * one drain pending, so a burst of submits within one window shares a single drain.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean();

    @Inject
    DrainingEventSender(HttpEventSenderConfig config, ControllerClient controllerClient, BufferingHttpEventSender bufferingHttpEventSender, ExecController execController, Clock clock) {
        this.config = config;
        this.controllerClient = controllerClient;
        this.buffer = bufferingHttpEventSender;
        this.execController = execController;
        this.clock = clock;
    }

    void submit(Request.Event<? extends CacheEventDescriptor> event) {
        buffer.enqueue(event);
        scheduleDrain();
    }

    @Override
    public void onStop(StopEvent event) throws Exception {
        stopped.set(true);
        drainUntilEmpty();
    }

    private void drainUntilEmpty() {
        drainOnce().then(i -> {
            if (i > 0) {
                LOG.info("Buffering http event sender drain on stop drained {} events", i);
            }

            int size = buffer.size();
            // Stops once the buffer is empty or the controller is disconnected, so shutdown does
            // not keep draining while the controller is unreachable.
            if (size > 0 && controllerClient.isConnected()) {
                LOG.info("Buffering http event sender has {} remaining after drain, draining again", size);
                drainUntilEmpty();
            }

        });
    }

    private void scheduleDrain() {
        if (drainScheduled.compareAndSet(false, true)) {
            // With the default 2-second window, an event submitted at time t is first sent by a
            // drain starting about t+2s.
            execController.getExecutor().schedule(this::runScheduledDrain, config.bufferWindow.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private Promise<Integer> drainOnce() {
        return buffer.drainBatch(config.maxWriteBatchSize);
    }

    private void runScheduledDrain() {
        // The scheduled task runs outside any Ratpack execution, so a fork gives the promise-based
        // drain one. The error handler clears the pending flag, so a failed drain does not block
        // later scheduling.
        Fork.builder(getClass(), "Drain")
            .onError(t -> {
                LOG.error("Error scheduling drain.", t);
                onDrainComplete();
            })
            .start(e -> drainAgain());
    }

    private void drainAgain() {
        // Returning here leaves drainScheduled set, so submits made after stop schedule nothing
        // further.
        if (stopped.get()) {
            return;
        }
        drainOnce().then(i -> {
            // drain again if the batch was full AND the oldest remaining event is older than the buffer window
            if (i == config.maxWriteBatchSize && needsImmediateDrain()) {
                LOG.warn("Buffering http event sender needs drain immediately after drain, draining again");
                drainAgain();
            } else {
                onDrainComplete();
            }
        });
    }

    private void onDrainComplete() {
        drainScheduled.set(false);
        // When the controller is disconnected nothing is rescheduled, and the next submit
        // schedules a drain again.
        if (buffer.size() > 0 && controllerClient.isConnected()) {
            scheduleDrain();
        }
    }

    private boolean needsImmediateDrain() {
        return buffer.oldestQueuedAt()
            .map(oldest -> oldest.isBefore(clock.instant().minus(config.bufferWindow)))
            .orElse(false);
    }

}
