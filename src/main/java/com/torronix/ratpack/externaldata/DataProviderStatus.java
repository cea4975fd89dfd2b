/*
 * A snapshot of a provider's state, held in final fields and built only through the static
 * factories. Each factory sets the state and just the fields that state carries. DISABLED and
 * PENDING carry none, VALID carries the refresh time and value description, FAILURE_NO_PREVIOUS
 * carries only the error and its time, and the other two failure states carry all four.
 */
package com.torronix.ratpack.externaldata;

import java.time.Instant;

import ratpack.api.Nullable;

public final class DataProviderStatus {

    enum State {
        DISABLED,
        PENDING,
        VALID,
        FAILURE_USING_PREVIOUS,
        FAILURE_NO_PREVIOUS,
        FAILURE_EXPIRED_PREVIOUS
    }

    /**
     * Public, while the other fields are package-private and read by the health check.
     */
    public final State state;

    /**
     * Set only by the factories that take a value description.
     */
    @Nullable
    final Instant lastRefreshAt;
    @Nullable
    final String valueDescription;

    /**
     * Set only by the failure factories.
     */
    @Nullable
    final Instant lastErrorAt;
    @Nullable
    final Throwable lastError;

    public static DataProviderStatus disabled() {
        return new DataProviderStatus(State.DISABLED, null, null, null, null);
    }

    public static DataProviderStatus pending() {
        return new DataProviderStatus(State.PENDING, null, null, null, null);
    }

    public static DataProviderStatus valid(Instant lastRefreshAt, String valueDescription) {
        return new DataProviderStatus(State.VALID, lastRefreshAt, valueDescription, null, null);
    }

    public static DataProviderStatus failureUsingPrevious(Instant lastRefreshAt, String valueDescription, Instant lastErrorAt, Throwable lastError) {
        return new DataProviderStatus(State.FAILURE_USING_PREVIOUS, lastRefreshAt, valueDescription, lastErrorAt, lastError);
    }

    public static DataProviderStatus failureNoPrevious(Instant lastErrorAt, Throwable lastError) {
        return new DataProviderStatus(State.FAILURE_NO_PREVIOUS, null, null, lastErrorAt, lastError);
    }

    public static DataProviderStatus failureExpiredPrevious(Instant lastRefreshAt, String valueDescription, Instant lastErrorAt, Throwable lastError) {
        return new DataProviderStatus(State.FAILURE_EXPIRED_PREVIOUS, lastRefreshAt, valueDescription, lastErrorAt, lastError);
    }

    private DataProviderStatus(State state, Instant lastRefreshAt, String valueDescription, Instant lastErrorAt, Throwable lastError) {
        this.state = state;
        this.lastRefreshAt = lastRefreshAt;
        this.valueDescription = valueDescription;
        this.lastErrorAt = lastErrorAt;
        this.lastError = lastError;
    }
}
