/*
 * Turns one data provider's status into a Ratpack health check named after the provider. DISABLED,
 * PENDING, VALID and FAILURE_USING_PREVIOUS count as healthy, while FAILURE_NO_PREVIOUS and
 * FAILURE_EXPIRED_PREVIOUS count as unhealthy. Each message shows the value description, refresh
 * time and error wherever the state carries them.
 */
package com.torronix.ratpack.externaldata;

import ratpack.exec.Promise;
import ratpack.health.HealthCheck;
import ratpack.registry.Registry;

final class DataProviderHealthCheck implements HealthCheck {

    private final DataProvider provider;

    DataProviderHealthCheck(DataProvider provider) {
        this.provider = provider;
    }

    @Override
    public final String getName() {
        return provider.name();
    }

    @Override
    public final Promise<Result> check(Registry registry) throws Exception {
        // The status is read when the promise runs, so each check sees the current state, and an
        // exception from status() fails the promise.
        return Promise.sync(() -> {
            DataProviderStatus status = provider.status();
            switch (status.state) {
                case DISABLED:
                    return Result.healthy("disabled");
                case PENDING:
                    return Result.healthy("pending");
                case VALID:
                    return Result.healthy("%s @ %s", status.valueDescription, status.lastRefreshAt);
                case FAILURE_USING_PREVIOUS:
                    return Result.healthy("FAILED - using: %s @ %s, error: %s @ %s)", status.valueDescription, status.lastRefreshAt, status.lastError.toString(), status.lastErrorAt);
                case FAILURE_NO_PREVIOUS:
                    return Result.unhealthy("FAILED - no previous value to use, error: %s @ %s)", status.lastError.toString(), status.lastErrorAt);
                case FAILURE_EXPIRED_PREVIOUS:
                    return Result.unhealthy("FAILED (value has expired) - using: %s @ %s, error: %s @ %s)", status.valueDescription, status.lastRefreshAt, status.lastError.toString(), status.lastErrorAt);
                default:
                    // Throws for any state not handled above.
                    throw new IllegalStateException("Unhandled external data provider status: " + status.state);
            }
        });
    }
}
