package com.torronix.ratpack.util.service;

import com.torronix.ratpack.util.Lifecycle;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.func.Factory;
import ratpack.service.StartEvent;

/**
 * A value fetched once at start and again every update interval. A failed fetch keeps the last
 * good value and records the failure.
 */
public abstract class PeriodicallyRefreshedValue<T> extends Lifecycle.PollingService {

    private final Clock clock;
    private final Logger logger;
    private final Duration failureTolerance;
    private final Factory<? extends Promise<T>> fetcher;

    /**
     * The last successfully fetched value, empty until the first fetch succeeds.
     */
    protected volatile Optional<Timestamped<T>> lastValue = Optional.empty();

    /**
     * The failure of the last fetch; empty when the last fetch succeeded or none has completed.
     */
    protected volatile Optional<Timestamped<Throwable>> lastFailure = Optional.empty();

    protected PeriodicallyRefreshedValue(ExecController execController, Clock clock, Logger logger, Duration update, Duration failureTolerance, Factory<? extends Promise<T>> fetcher) {
        super(execController, update);
        this.clock = clock;
        this.logger = logger;
        this.failureTolerance = failureTolerance;
        this.fetcher = fetcher;
    }

    @Override
    public void onStart(StartEvent event) {
        pollInExecution();
        super.onStart(event);
    }

    @Override
    protected void poll() throws Exception {
        fetcher.create()
            .result(result -> {
                Instant now = clock.instant();
                if (result.isError()) {
                    logger.warn("Refresh failed", result.getThrowable());
                    lastFailure = Optional.of(new Timestamped<>(result.getThrowable(), now));
                } else {
                    lastValue = Optional.of(new Timestamped<>(result.getValue(), now));
                    lastFailure = Optional.empty();
                }
            });
    }

    /**
     * True while the last good value is no older than the failure tolerance.
     */
    protected boolean isWithinFailureTolerance() {
        return lastValue
            .map(value -> !clock.instant().isAfter(value.timestamp.plus(failureTolerance)))
            .orElse(false);
    }

    public static final class Timestamped<V> {

        public final V value;
        public final Instant timestamp;

        public Timestamped(V value, Instant timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }
}
