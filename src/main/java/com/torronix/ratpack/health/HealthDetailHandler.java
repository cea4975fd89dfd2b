package com.torronix.ratpack.health;

import com.google.common.collect.ImmutableSortedMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.handling.Context;
import ratpack.health.HealthCheck;
import ratpack.health.HealthCheckResults;

/**
 * Answers with one line per check ({@code name : HEALTHY} or {@code name : UNHEALTHY [message]
 * [error]}, Ratpack's text form), with status 503 when the check (or any check, without a name) is
 * unhealthy.
 */
@Singleton
final class HealthDetailHandler extends HealthCheckHandler {

    @Inject
    HealthDetailHandler(HealthCheckSnapshotSource snapshotSource, HealthCheckConfig config) {
        super(snapshotSource, config);
    }

    @Override
    protected void renderResult(Context ctx, String name, HealthCheck.Result result) {
        renderResults(ctx, new HealthCheckResults(ImmutableSortedMap.of(name, result)));
    }

    /**
     * Ratpack's own renderer of HealthCheckResults writes this form and status.
     */
    @Override
    protected void renderResults(Context ctx, HealthCheckResults results) {
        ctx.render(results);
    }
}
