/*
 * Lets other modules contribute HealthChecks to the poller, which asks each provider for its
 * checks once, at service start.
 */
package com.torronix.ratpack.health;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collection;

import ratpack.health.HealthCheck;

/**
 * Enables HealthCheck providers to plug HealthChecks into the {@link HealthCheckPoller}
 */
public interface HealthCheckProvider {

    /**
     * Adds the given type to the Guice set of providers; each call contributes one more binding.
     */
    static void bindProvider(Binder binder, Class<? extends HealthCheckProvider> type) {
        Multibinder.newSetBinder(binder, HealthCheckProvider.class).addBinding().to(type);
    }

    Collection<HealthCheck> collectHealthChecks();
}
