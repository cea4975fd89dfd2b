package com.torronix.ratpack.util;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.service.Service;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

/**
 * Application lifecycle support: services notified on start and stop, and services that poll
 * periodically while the application runs.
 */
public final class Lifecycle {

    private Lifecycle() {
    }

    /**
     * A Ratpack {@link Service}: bound implementations are notified when the application starts and
     * stops. Both notifications do nothing unless overridden, as Service's own defaults.
     */
    public interface LifecycleListener extends Service {
    }

    /**
     * Calls {@link #poll()} every interval, each time inside a new Ratpack execution, from
     * application start until stop. The first poll happens one interval after start.
     */
    public abstract static class PollingService implements LifecycleListener {

        private static final Logger log = LoggerFactory.getLogger(PollingService.class);

        private final ExecController execController;
        private final Duration interval;

        /**
         * Null while not started, and again after stop.
         */
        private ScheduledFuture<?> scheduled;

        protected PollingService(ExecController execController, Duration interval) {
            this.execController = execController;
            this.interval = interval;
        }

        /**
         * Runs inside an execution. A thrown exception is logged and polling continues.
         */
        protected abstract void poll() throws Exception;

        @Override
        public synchronized void onStart(StartEvent event) {
            if (scheduled == null) {
                long millis = interval.toMillis();
                scheduled = execController.getExecutor().scheduleWithFixedDelay(this::pollInExecution, millis, millis, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public synchronized void onStop(StopEvent event) {
            if (scheduled != null) {
                scheduled.cancel(false);
                scheduled = null;
            }
        }

        protected final void pollInExecution() {
            execController.fork()
                .onError(e -> log.error("Poll of {} failed", getClass().getName(), e))
                .start(execution -> poll());
        }
    }

    /**
     * Bound in the application's bindings to mark that request scoped objects are in use. It has no
     * behaviour of its own.
     */
    public static final class RequestScopedBinding {
    }
}
