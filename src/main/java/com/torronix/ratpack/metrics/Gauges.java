package com.torronix.ratpack.metrics;

import com.codahale.metrics.Gauge;

import java.util.function.Supplier;

public final class Gauges {
    private Gauges() {
    }

    /**
     * A gauge that asks the supplier for its value each time it is read.
     */
    public static <T> Gauge<T> of(Supplier<? extends T> supplier) {
        return supplier::get;
    }
}
