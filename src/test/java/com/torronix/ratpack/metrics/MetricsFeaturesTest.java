/*
 * Builds a Guice injector from MetricsModule, FeatureModule and a test module that binds a
 * ServerConfig with the given properties, an ApplicationMode and a MetricsConfig. It then asks the
 * StatsD and Librato reporter features whether they are enabled for combinations of audience,
 * environment, reporter config and feature property. A last test checks RegexMetricFilters alone:
 * a name matching an exclude is rejected even when an include also matches, a given include list
 * admits only names matching one of its patterns, and with a null include list a name matching no
 * exclude passes.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricFilter;
import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.ApplicationMode;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.FeatureModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ratpack.exec.ExecController;
import ratpack.http.client.HttpClient;
import ratpack.server.ServerConfig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reporter feature rules MetricsModule registers, evaluated by the feature machinery.
 */
class MetricsFeaturesTest {

    private static final LibratoConfig LIBRATO = new LibratoConfig("user", "token", "source", null, null);
    /**
     * 8125 is the usual StatsD port.
     */
    private static final StatsDConfig STATSD = new StatsDConfig("localhost", 8125, "node", null, null);

    /**
     * Each call builds a fresh injector, so no feature state carries over between tests; the props
     * become server config properties, where a feature.<name> entry can switch a feature off, as
     * the DEV test below shows.
     */
    private static Injector injector(Visibility audience, AppEnvironment env, MetricsConfig config, Map<String, String> props) {
        ServerConfig serverConfig = ServerConfig.builder().props(props).build();
        return Guice.createInjector(new MetricsModule(), new FeatureModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerConfig.class).toInstance(serverConfig);
                bind(ApplicationMode.class).toInstance(new ApplicationMode(audience, env, false));
                bind(MetricsConfig.class).toInstance(config);
                // Wanted by the Dropwizard module's bindings, never built here.
                bind(ExecController.class).toProvider(() -> { throw new UnsupportedOperationException(); });
                bind(HttpClient.class).toProvider(() -> { throw new UnsupportedOperationException(); });
            }
        });
    }

    @Test
    void statsDIsEnabledInAnyEnvironmentOnceHostAndPortAreSet() {
        // Only the StatsD config is given here; the defaults() config below leaves StatsD disabled
        // in the same PUBLIC, PROD mode.
        Injector configured = injector(Visibility.PUBLIC, AppEnvironment.PROD, new MetricsConfig("", null, STATSD), ImmutableMap.of());
        assertTrue(configured.getInstance(StatsDReporterFeature.class).isEnabled());

        Injector unconfigured = injector(Visibility.PUBLIC, AppEnvironment.PROD, MetricsConfig.defaults(), ImmutableMap.of());
        assertFalse(unconfigured.getInstance(StatsDReporterFeature.class).isEnabled());
    }

    @Test
    void libratoIsEnabledInPrivateProductionWithCredentials() {
        // This test and the next differ only in audience: the same Librato config is on when
        // PRIVATE and off when PUBLIC.
        Injector injector = injector(Visibility.PRIVATE, AppEnvironment.PROD, new MetricsConfig("", LIBRATO, null), ImmutableMap.of());
        assertTrue(injector.getInstance(LibratoReporterFeature.class).isEnabled());
    }

    @Test
    void libratoIsOffInPublicProductionEvenWithCredentials() {
        Injector withCredentials = injector(Visibility.PUBLIC, AppEnvironment.PROD, new MetricsConfig("", LIBRATO, null), ImmutableMap.of());
        assertFalse(withCredentials.getInstance(LibratoReporterFeature.class).isEnabled());
    }

    @Test
    void configuredControlDisablesAFeatureWhoseConfigIsValid() {
        // Both reporters are configured, but the property disables only StatsD; Librato stays on,
        // so a PRIVATE audience in DEV does not block it.
        Injector injector = injector(Visibility.PRIVATE, AppEnvironment.DEV, new MetricsConfig("", LIBRATO, STATSD),
            ImmutableMap.of("feature.statsDReporter", "disabled"));
        assertFalse(injector.getInstance(StatsDReporterFeature.class).isEnabled());
        assertTrue(injector.getInstance(LibratoReporterFeature.class).isEnabled());
    }

    @Test
    void regexFiltersExcludeAndInclude() {
        // Traced: cache.hits matches an include and no exclude, so it passes; jvm.gc matches the
        // include jvm\.gc and also the exclude jvm\..*, and fails, so exclusion wins;
        // http.requests matches no include, and fails.
        List<String> excludes = Arrays.asList("jvm\\..*");
        MetricFilter filter = RegexMetricFilters.fromRegexs(excludes, Arrays.asList("cache\\..*", "jvm\\.gc"));
        assertTrue(filter.matches("cache.hits", new Counter()));
        assertFalse(filter.matches("jvm.gc", new Counter()));
        assertFalse(filter.matches("http.requests", new Counter()));
        // With a null include list, http.requests matches no exclude and passes.
        assertTrue(RegexMetricFilters.fromRegexs(excludes, null).matches("http.requests", new Counter()));
    }
}
