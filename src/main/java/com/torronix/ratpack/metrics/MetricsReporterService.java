/*
 * Ratpack service that owns the scheduled reporters for one MetricRegistry. Reporters are chosen
 * once, in the constructor, from the two feature checks. On start it adds JVM buffer pool metrics
 * and runs every MetricsOperationProvider in parallel. Only after those finish does it start each
 * reporter on a one-minute period. On stop it stops them all. @DependsOn makes Ratpack start the
 * providers first.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.librato.metrics.reporter.ExpandedMetric;
import com.librato.metrics.reporter.Librato;
import com.librato.metrics.reporter.LibratoReporter;
import com.librato.metrics.reporter.MetricExpansionConfig;
import com.readytalk.metrics.StatsDReporter;

import java.lang.management.ManagementFactory;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ratpack.exec.Promise;
import ratpack.exec.util.ParallelBatch;
import ratpack.func.BiAction;
import ratpack.service.DependsOn;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

import com.torronix.ratpack.util.Lifecycle;

@Singleton
@DependsOn(MetricsOperationProvider.class)
final class MetricsReporterService implements Lifecycle.LifecycleListener {
    private final MetricRegistry registry;
    private final List<? extends ScheduledReporter> reporters;

    @Inject
    MetricsReporterService(MetricRegistry metricRegistry,
                           LibratoReporterFeature libratoReporterFeature,
                           StatsDReporterFeature statsDReporterFeature) {
        this.registry = metricRegistry;
        ImmutableList.Builder<ScheduledReporter> reportersBuilder = ImmutableList.builder();
        // Each feature gets a callback that adds one reporter from its config section; the built
        // list is immutable, so reporters can't be added after construction.
        libratoReporterFeature.applyConfig(c -> reportersBuilder.add(buildLibratoReporter(c.getLibrato(), metricRegistry)));
        statsDReporterFeature.applyConfig(c -> reportersBuilder.add(buildStatsDReporter(c.getStatsD(), metricRegistry)));
        this.reporters = reportersBuilder.build();
    }

    @Override
    public void onStart(StartEvent event) throws Exception {
        // MetricRegistry rejects duplicate names, so a second start on the same registry would
        // throw here.
        registry.registerAll(new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()));

        // An identity set keeps one entry per instance, so a provider found more than once in the
        // registry runs its operation once.
        Set<MetricsOperationProvider> providers = Sets.newIdentityHashSet();
        event.getRegistry().getAll(MetricsOperationProvider.class).forEach(providers::add);
        // The transform is lazy: createOperation is called only when the batch iterates the
        // providers.
        Iterable<Promise<Void>> registrations = Iterables.transform(providers, m -> m.createOperation(registry).promise());

        // The noop consumer only drains results; the then step runs after every promise has
        // completed, so reporters don't publish before all provider metrics are registered.
        ParallelBatch.of(registrations)
                .forEach(BiAction.noop())
                .then(() -> reporters.forEach(r -> r.start(1, TimeUnit.MINUTES)));
    }

    @Override
    public void onStop(StopEvent event) throws Exception {
        reporters.forEach(ScheduledReporter::stop);
    }

    /**
     * Rates are sent per second and durations in milliseconds, with only the listed percentiles,
     * median, count and 1/5/15-minute rates expanded. The source regex takes the text before the
     * first "--" as the source, so "web1--requests" reports under source "web1". Compiling the
     * pattern first rejects a bad regex at build time.
     */
    private static LibratoReporter buildLibratoReporter(LibratoConfig libratoConfig, MetricRegistry metricRegistry) {
        return Librato
                .reporter(metricRegistry, libratoConfig.getUsername(), libratoConfig.getToken())
                .setSource(libratoConfig.getSource())
                .setRateUnit(TimeUnit.SECONDS)
                .setDurationUnit(TimeUnit.MILLISECONDS)
                .setDeleteIdleStats(libratoConfig.getDeleteIdleStats())
                .setOmitComplexGauges(false)
                .setExpansionConfig(new MetricExpansionConfig(EnumSet.of(
                        ExpandedMetric.PCT_99, ExpandedMetric.PCT_98, ExpandedMetric.PCT_95,
                        ExpandedMetric.MEDIAN, ExpandedMetric.COUNT, ExpandedMetric.RATE_1_MINUTE,
                        ExpandedMetric.RATE_5_MINUTE, ExpandedMetric.RATE_15_MINUTE)))
                .setFilter(RegexMetricFilters.fromRegexs(libratoConfig.getExcludeFilterRegexs(), null))
                .setSourceRegex(Pattern.compile("^(.*?)--").pattern())
                .build();
    }

    /**
     * Unlike Librato, this filter gets both the exclude and include regex lists; host and port
     * come straight from config.
     */
    private static StatsDReporter buildStatsDReporter(StatsDConfig statsDConfig, MetricRegistry metricRegistry) {
        return StatsDReporter.forRegistry(metricRegistry)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(RegexMetricFilters.fromRegexs(statsDConfig.getExcludeFilterRegexs(), statsDConfig.getIncludeFilterRegexs()))
                .prefixedWith(statsDConfig.getPrefix())
                .build(statsDConfig.getHost(), statsDConfig.getPort());
    }
}
