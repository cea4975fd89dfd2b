/*
 * Base class for data providers whose value is refreshed periodically. It turns the last value and
 * last failure kept by the parent class into a DataProviderStatus. Subclasses supply the fetch and
 * a text description of the value.
 */
package com.torronix.ratpack.externaldata;

import com.torronix.ratpack.util.service.PeriodicallyRefreshedValue;

import java.time.Clock;
import java.time.Duration;

import org.slf4j.Logger;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.func.Factory;

public abstract class AbstractDataProvider<T> extends PeriodicallyRefreshedValue<T> implements DataProvider {

    public AbstractDataProvider(ExecController execController, Clock clock, Logger logger, Duration updateInterval, Duration failureToleranceInterval, Factory<? extends Promise<T>> fetcher) {
        super(execController, clock, logger, updateInterval, failureToleranceInterval, fetcher);
    }

    /**
     * Called only when a value exists.
     */
    protected abstract String describe(T value);

    @Override
    public DataProviderStatus status() {
        PeriodicallyRefreshedValue.Timestamped<T> value = lastValue.orElse(null);
        PeriodicallyRefreshedValue.Timestamped<Throwable> failure = lastFailure.orElse(null);
        // With a value, no failure gives VALID, while a failure gives FAILURE_USING_PREVIOUS as
        // long as isWithinFailureTolerance() holds and FAILURE_EXPIRED_PREVIOUS after that.
        // Without a value, a failure gives FAILURE_NO_PREVIOUS and otherwise the status is
        // PENDING.
        if (value != null) {
            String description = describe(value.value);
            if (failure == null) {
                return DataProviderStatus.valid(value.timestamp, description);
            } else {
                if (isWithinFailureTolerance()) {
                    return DataProviderStatus.failureUsingPrevious(value.timestamp, description, failure.timestamp, failure.value);
                } else {
                    return DataProviderStatus.failureExpiredPrevious(value.timestamp, description, failure.timestamp, failure.value);
                }
            }
        } else {
            if (failure != null) {
                return DataProviderStatus.failureNoPrevious(failure.timestamp, failure.value);
            } else {
                return DataProviderStatus.pending();
            }
        }
    }

}
