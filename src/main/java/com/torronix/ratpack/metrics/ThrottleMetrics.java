/*
 * Static helpers that attach live gauges of a Ratpack Throttle's active and waiting counts to a
 * MetricRegistry.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;

import ratpack.exec.Throttle;

public final class ThrottleMetrics {
    private ThrottleMetrics() {
    }

    public static Throttle createThrottle(MetricRegistry metricRegistry, int size, String name1, String ...nameOther) {
        return registerThrottleMetrics(metricRegistry, Throttle.ofSize(size), name1, nameOther);
    }

    public static Throttle registerThrottleMetrics(MetricRegistry metricRegistry, Throttle throttle, String name1, String ...nameOther) {
        // Parts are dot-joined, so ("db", "pool") gives "db.pool.throttle.active" and
        // "db.pool.throttle.waiting"; reusing a name throws because the registry rejects
        // duplicates.
        String name = MetricRegistry.name(name1, nameOther);
        metricRegistry.register(name + ".throttle.active", Gauges.of(throttle::getActive));
        metricRegistry.register(name + ".throttle.waiting", Gauges.of(throttle::getWaiting));
        return throttle;
    }
}
