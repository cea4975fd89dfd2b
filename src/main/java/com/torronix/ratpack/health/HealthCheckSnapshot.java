package com.torronix.ratpack.health;

import java.time.Instant;

import ratpack.health.HealthCheckResults;

/**
 * Snapshot of health results at a given point in time.
 */
public final class HealthCheckSnapshot {
    final HealthCheckResults results;
    /**
     * Time the results were recorded. It drives the Last-Modified header on health responses.
     */
    final Instant timestamp;

    public HealthCheckSnapshot(HealthCheckResults results, Instant timestamp) {
        this.results = results;
        this.timestamp = timestamp;
    }
}
