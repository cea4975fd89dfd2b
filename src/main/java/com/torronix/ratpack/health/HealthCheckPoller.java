/*
 * Runs every collected HealthCheck on a fixed interval and keeps the latest results for readers
 * such as the health handlers. onStart fills in the check list and registry, and the superclass's
 * polling then drives poll. poll runs all checks asynchronously and swaps in a new snapshot once
 * they complete. Before the first run finishes, readers see an empty result set stamped with the
 * construction time.
 */
package com.torronix.ratpack.health;

import com.google.common.reflect.TypeToken;
import com.google.inject.Injector;
import com.torronix.ratpack.util.collect.CollectionBuilder;
import com.torronix.ratpack.util.Lifecycle.PollingService;

import java.time.Clock;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import ratpack.exec.ExecController;
import ratpack.guice.internal.GuiceUtil;
import ratpack.health.HealthCheck;
import ratpack.health.HealthCheckResults;
import ratpack.registry.Registry;
import ratpack.service.DependsOn;
import ratpack.service.StartEvent;

/**
 * Polls HealthChecks and exposes the last recorded snapshot
 */
@Singleton
@DependsOn(HealthCheckProvider.class)
final class HealthCheckPoller extends PollingService implements HealthCheckSnapshotSource {

    private final Set<HealthCheckProvider> healthCheckProviders;
    private final Injector injector;
    private final Clock clock;

    private List<HealthCheck> healthChecks;
    private Registry registry;

    /**
     * Volatile because the promise callback in poll writes it while request threads read it;
     * replacing the whole object keeps results and timestamp paired.
     */
    private volatile HealthCheckSnapshot snapshot;

    @Inject
    HealthCheckPoller(
        ExecController execController,
        HealthCheckConfig config,
        Set<HealthCheckProvider> healthCheckProviders,
        Injector injector,
        Clock clock
    ) {
        super(execController, config.getPollingInterval());
        this.healthCheckProviders = healthCheckProviders;
        this.injector = injector;
        this.clock = clock;
        this.snapshot = new HealthCheckSnapshot(HealthCheckResults.empty(), clock.instant());
    }

    @Override
    public void onStart(StartEvent event) {
        // Both registry and healthChecks are set before super.onStart, and poll reads both.
        this.registry = event.getRegistry();

        healthChecks = CollectionBuilder.build(list -> {
            // Checks come from two sources: every HealthCheck bound in Guice, plus whatever each
            // provider returns at start time.
            GuiceUtil.eachOfType(injector, TypeToken.of(HealthCheck.class), list::add);
            healthCheckProviders.forEach(provider -> list.addAll(provider.collectHealthChecks()));
        });

        super.onStart(event);
    }

    @Override
    protected void poll() {
        // checkAll yields a promise, so the snapshot changes only when results arrive and a slow
        // run leaves the previous snapshot visible.
        HealthCheck.checkAll(registry, healthChecks).then(results -> snapshot = new HealthCheckSnapshot(results, clock.instant()));
    }

    @Override
    public HealthCheckSnapshot getSnapshot() {
        return snapshot;
    }
}
