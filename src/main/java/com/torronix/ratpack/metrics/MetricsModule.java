/*
 * Guice wiring for metrics. It installs Dropwizard metrics with blocking timing turned off and
 * request timing swapped for RequestTimingHandlerImpl. It then demands a Features binding, adds
 * transaction metrics and the reporter service. Last, it registers the Librato and StatsD
 * features, each with environment rules and a check on MetricsConfig that decides whether its
 * reporter is built.
 */
package com.torronix.ratpack.metrics;

import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;

import org.apache.commons.lang3.StringUtils;

import ratpack.dropwizard.metrics.DropwizardMetricsConfig;
import ratpack.dropwizard.metrics.DropwizardMetricsModule;
import ratpack.dropwizard.metrics.RequestTimingHandler;
import ratpack.server.ServerConfig;

import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;
import com.torronix.ratpack.feature.Features;
import com.torronix.ratpack.metrics.transaction.TransactionModule;

public final class MetricsModule extends AbstractModule {
    @Override
    protected void configure() {
        // The override replaces the RequestTimingHandler binding made by DropwizardMetricsModule,
        // so every injection of that type gets RequestTimingHandlerImpl.
        install(Modules.override(new DisabledBlockingTimingModule()).with(new AbstractModule() {
            @Override
            protected void configure() {
                bind(RequestTimingHandler.class).to(RequestTimingHandlerImpl.class);
            }
        }));

        // Injector creation fails if nothing binds Features, which ConfigFeature registration
        // relies on.
        requireBinding(Features.class);

        install(new TransactionModule());

        bind(MetricsReporterService.class);

        // Librato is set for private PROD and for DEV, and excluded for public PROD. It is also
        // gated on a present Librato section with non-blank username, token and source.
        ConfigFeature.register(LibratoReporterFeature.class, binder(), s -> s
                .includeFor(AppEnvironment.PROD, Visibility.PRIVATE)
                .includeEnvironments(AppEnvironment.DEV)
                .excludeFor(AppEnvironment.PROD, Visibility.PUBLIC)
                .whenConfig(c -> c.getLibrato() != null
                        && !StringUtils.isBlank(c.getLibrato().getUsername())
                        && !StringUtils.isBlank(c.getLibrato().getToken())
                        && !StringUtils.isBlank(c.getLibrato().getSource())));

        // StatsD has no environment limit; it needs a non-blank host and a non-zero port, which
        // StatsDConfig.defaults() (null host, port 0) does not meet.
        ConfigFeature.register(StatsDReporterFeature.class, binder(), s -> s
                .forAllEnvironments()
                .whenConfig(c -> c.getStatsD() != null
                        && !StringUtils.isBlank(c.getStatsD().getHost())
                        && c.getStatsD().getPort() != 0)
        );
    }

    /**
     * Dropwizard module whose default config hook always switches blocking timing metrics off.
     */
    private static final class DisabledBlockingTimingModule extends DropwizardMetricsModule {
        protected void disableBlockingTiming(ServerConfig serverConfig, DropwizardMetricsConfig config) {
            config.blockingTimingMetrics(false);
        }

        @Override
        protected void defaultConfig(ServerConfig serverConfig, DropwizardMetricsConfig config) {
            disableBlockingTiming(serverConfig, config);
        }
    }
}
