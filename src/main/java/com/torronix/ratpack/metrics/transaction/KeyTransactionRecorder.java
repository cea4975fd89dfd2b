package com.torronix.ratpack.metrics.transaction;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Records key transactions as timers named {@code transaction.<name>.success} and
 * {@code transaction.<name>.failure}, so each outcome has its own count, rate and durations.
 */
@Singleton
public final class KeyTransactionRecorder {
    private final MetricRegistry metricRegistry;

    @Inject
    KeyTransactionRecorder(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void record(KeyTransaction transaction, boolean success, Duration duration) {
        String name = MetricRegistry.name("transaction", transaction.getName(), success ? "success" : "failure");
        metricRegistry.timer(name).update(duration.toNanos(), TimeUnit.NANOSECONDS);
    }
}
