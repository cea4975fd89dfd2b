/*
 * Mounts the two health endpoints under the Internal Info prefix: a status route and a detail
 * route, each serving all checks or the single check named in an extra path segment.
 */
package com.torronix.ratpack.health;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.internalinfo.InternalInfoRoute;

import ratpack.handling.Chain;

@Singleton
final class HealthCheckRoutes implements InternalInfoRoute {
    private final HealthStatusHandler statusHandler;
    private final HealthDetailHandler detailHandler;

    @Inject
    HealthCheckRoutes(HealthStatusHandler statusHandler, HealthDetailHandler detailHandler) {
        this.statusHandler = statusHandler;
        this.detailHandler = detailHandler;
    }

    /**
     * The trailing ? makes the name token optional, which is how the handlers tell the all-checks
     * case (null token) from a single check.
     */
    public void registerRoutes(Chain chain) throws Exception {
        chain
            .get("healthy/:name?", statusHandler)
            .get("health/:name?", detailHandler);
    }

    @Override
    public void execute(Chain chain) throws Exception {
        registerRoutes(chain);
    }
}
