/*
 * Installs the health-check module and registers a provider that supplies an empty list, so health
 * checking is wired up with no checks to run.
 */
package com.torronix.buildcache.node.health;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.torronix.ratpack.health.HealthCheckModule;
import com.torronix.ratpack.health.HealthCheckProvider;

import java.util.Collection;

import ratpack.health.HealthCheck;

public final class HealthModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new HealthCheckModule());
        HealthCheckProvider.bindProvider(binder(), NoHealthChecks.class);
    }

    /**
     * collectHealthChecks returns the raw Collection type and simply delegates to the empty
     * immutable list from listHealthChecks.
     */
    private static class NoHealthChecks implements HealthCheckProvider {

        public ImmutableList<HealthCheck> listHealthChecks() {
            return ImmutableList.of();
        }

        @Override
        public Collection collectHealthChecks() {
            return listHealthChecks();
        }
    }
}
