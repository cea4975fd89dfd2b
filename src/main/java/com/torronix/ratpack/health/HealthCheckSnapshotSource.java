package com.torronix.ratpack.health;

/**
 * Source of the latest {@link HealthCheckSnapshot}.
 */
public interface HealthCheckSnapshotSource {
    /**
     * Returns the latest recorded snapshot for health handlers to render.
     */
    HealthCheckSnapshot getSnapshot();
}
