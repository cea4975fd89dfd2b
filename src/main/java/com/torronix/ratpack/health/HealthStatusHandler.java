package com.torronix.ratpack.health;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpResponseStatus;

import ratpack.handling.Context;
import ratpack.health.HealthCheck;
import ratpack.health.HealthCheckResults;

/**
 * Answers only whether the checks are healthy: 200 with {@code HEALTHY}, or 503 with
 * {@code UNHEALTHY} when the check (or any check, without a name) is unhealthy.
 */
@Singleton
final class HealthStatusHandler extends HealthCheckHandler {

    @Inject
    HealthStatusHandler(HealthCheckSnapshotSource snapshotSource, HealthCheckConfig config) {
        super(snapshotSource, config);
    }

    @Override
    protected void renderResult(Context ctx, String name, HealthCheck.Result result) {
        renderStatus(ctx, result.isHealthy());
    }

    @Override
    protected void renderResults(Context ctx, HealthCheckResults results) {
        renderStatus(ctx, !results.isUnhealthy());
    }

    private static void renderStatus(Context ctx, boolean healthy) {
        ctx.getResponse()
            .status(healthy ? HttpResponseStatus.OK.code() : HttpResponseStatus.SERVICE_UNAVAILABLE.code())
            .send(healthy ? "HEALTHY" : "UNHEALTHY");
    }
}
