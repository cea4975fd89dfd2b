/*
 * Supplies one health check for each DataProvider found in the Guice injector, built anew on each
 * collectHealthChecks call, so every bound provider is checked without being registered by hand.
 */
package com.torronix.ratpack.externaldata;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.torronix.ratpack.health.HealthCheckProvider;
import com.torronix.ratpack.util.collect.CollectionBuilder;

import java.util.Collection;

import ratpack.guice.internal.GuiceUtil;
import ratpack.health.HealthCheck;
import ratpack.util.Types;

@Singleton
final class DataProviderHealthChecks implements HealthCheckProvider {

    private final Injector injector;

    @Inject
    DataProviderHealthChecks(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Collection<HealthCheck> collectHealthChecks() {
        return CollectionBuilder.build(builder -> {
            GuiceUtil.eachOfType(injector, Types.token(DataProvider.class), p -> {
                // Null instances are skipped, so no check wraps a missing provider.
                if (p != null) {
                    builder.add(new DataProviderHealthCheck(p));
                }
            });
        });
    }
}
