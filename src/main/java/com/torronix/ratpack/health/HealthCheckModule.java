package com.torronix.ratpack.health;

import com.google.inject.AbstractModule;
import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.Feature;
import com.torronix.ratpack.internalinfo.InternalInfoRoute;

/**
 * Binds HealthChecks to the Ratpack service lifecycle. HealthChecks bound in Guice are polled
 * in the background and their results are exposed as Internal Info routes.
 */
public final class HealthCheckModule extends AbstractModule {
    @Override
    protected void configure() {
        // Handlers depend on the interface. Both bindings resolve to the one singleton
        // HealthCheckPoller.
        bind(HealthCheckSnapshotSource.class).to(HealthCheckPoller.class);
        bind(HealthCheckPoller.class);

        bind(HealthDetailHandler.class);
        bind(HealthStatusHandler.class);

        InternalInfoRoute.bindRoute(binder(), HealthCheckRoutes.class);

        // Off for public PROD deployments. Enabled by default in every other environment.
        Feature.bind(HealthCheckAlertFeature.class, binder(), builder ->
            builder.
                disabledFor(AppEnvironment.PROD, Visibility.PUBLIC).
                enabledForAllEnvs().
                withDefault(envInfo -> true)
                .exposeToUi());
    }
}
