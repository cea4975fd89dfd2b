/*
 * Serves health check results from the latest polled snapshot, with subclasses choosing how
 * results are rendered. Each request passes the polling interval to CacheHeaders.apply, reads the
 * snapshot once, and then lets ctx.lastModified compare the snapshot timestamp with the request's
 * conditional header. An unchanged snapshot gets a 304 without rendering; otherwise the block
 * renders either every result or the single named check.
 */
package com.torronix.ratpack.health;

import com.torronix.ratpack.http.CacheHeaders;

import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.health.HealthCheck;
import ratpack.health.HealthCheckResults;

/**
 * Sets Last-Modified header on all health check responses.
 */
abstract class HealthCheckHandler implements Handler {

    static final String NAME_TOKEN = "name";

    private final HealthCheckSnapshotSource snapshotSource;
    private final HealthCheckConfig config;

    protected HealthCheckHandler(HealthCheckSnapshotSource snapshotSource, HealthCheckConfig config) {
        this.snapshotSource = snapshotSource;
        this.config = config;
    }

    @Override
    public void handle(Context ctx) throws Exception {
        CacheHeaders.apply(ctx, config.getPollingInterval());

        // Read once so the timestamp and results used below come from the same snapshot, even if
        // the poller swaps in a new one during the request.
        HealthCheckSnapshot snapshot = snapshotSource.getSnapshot();

        ctx.lastModified(snapshot.timestamp, () -> {
            // The name token is optional in HealthCheckRoutes, so it is null on the all-checks
            // path; a name that matches no check yields 404.
            String checkName = ctx.getPathTokens().get(NAME_TOKEN);

            if (checkName == null) {
                renderResults(ctx, snapshot.results);
            } else {
                HealthCheck.Result result = snapshot.results.getResults().get(checkName);
                if (result == null) {
                    ctx.notFound();
                } else {
                    renderResult(ctx, checkName, result);
                }
            }
        });
    }

    protected abstract void renderResult(Context ctx, String name, HealthCheck.Result result);
    protected abstract void renderResults(Context ctx, HealthCheckResults results);
}
