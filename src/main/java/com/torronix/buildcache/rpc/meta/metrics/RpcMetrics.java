/*
 * Records each call's stats in a Dropwizard MetricRegistry twice: once in the shared rpc.all group
 * and once in a group for its descriptor and direction. The per-descriptor groups are created
 * lazily through computeIfAbsent on concurrent maps, so each one is built once even under
 * concurrent calls. Every group holds histograms for sent and received body size, a failure meter
 * and a duration timer.
 */
package com.torronix.buildcache.rpc.meta.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Timer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Singleton
final class RpcMetrics implements MetricsListener {

    private final MetricRegistry registry;
    private final EndpointMetrics overallMetrics;

    /**
     * Kept apart from receivedMetrics, so the same descriptor gets distinct sent and received
     * groups.
     */
    private final Map<RpcDescriptor<?, ?>, EndpointMetrics> sentMetrics = new ConcurrentHashMap<>();
    private final Map<RpcDescriptor<?, ?>, EndpointMetrics> receivedMetrics = new ConcurrentHashMap<>();

    @Inject
    RpcMetrics(MetricRegistry metricRegistry) {
        this.registry = metricRegistry;
        this.overallMetrics = new EndpointMetrics(metricRegistry, "rpc.all");
    }

    @Override
    public void recordSent(RpcDescriptor<?, ?> descriptor, CallStats stats) {
        // Both directions feed the overall group, so rpc.all mixes sent and received calls.
        overallMetrics.update(stats);
        sentMetrics.computeIfAbsent(descriptor, this::createSentMetrics).update(stats);
    }

    @Override
    public void recordReceived(RpcDescriptor<?, ?> descriptor, CallStats stats) {
        overallMetrics.update(stats);
        receivedMetrics.computeIfAbsent(descriptor, this::createReceivedMetrics).update(stats);
    }

    private EndpointMetrics createSentMetrics(RpcDescriptor<?, ?> descriptor) {
        return new EndpointMetrics(registry, metricPrefix(descriptor, true));
    }

    private EndpointMetrics createReceivedMetrics(RpcDescriptor<?, ?> descriptor) {
        return new EndpointMetrics(registry, metricPrefix(descriptor, false));
    }

    /**
     * For a descriptor whose fullPath is cache/get, sent calls get the prefix rpc.sent.cache/get
     * and so metrics such as rpc.sent.cache/get.duration.
     */
    private String metricPrefix(RpcDescriptor<?, ?> descriptor, boolean sent) {

        String sentOrReceived = sent
                ? ".sent."
                : ".received.";

        return "rpc" + sentOrReceived + descriptor.fullPath;
    }

    private final static class EndpointMetrics {
        private final Histogram sentBodySize;
        private final Histogram receivedBodySize;
        private final Meter failures;
        private final Timer duration;

        /**
         * Unlike meter and timer, register does not return an existing metric, so a second group
         * with the same prefix would fail; computeIfAbsent avoids that for a repeated descriptor.
         */
        private EndpointMetrics(MetricRegistry registry, String prefix) {
            this.sentBodySize = registry.register(prefix + ".sentBodySize", newBodySizeHistogram());
            this.receivedBodySize = registry.register(prefix + ".receivedBodySize", newBodySizeHistogram());
            this.failures = registry.meter(prefix + ".failed");
            this.duration = registry.timer(prefix + ".duration");
        }

        public void update(CallStats stats) {
            sentBodySize.update(stats.sentBodySize);
            receivedBodySize.update(stats.receivedBodySize);
            if (stats.failed) {
                failures.mark();
            }
            // Converting to whole milliseconds drops sub-millisecond time, so 1.9 ms is recorded
            // as 1 ms.
            duration.update(stats.duration.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Body-size histograms keep only samples from the last five minutes, so their statistics
     * follow recent traffic.
     */
    private static Histogram newBodySizeHistogram() {
        return new Histogram(new SlidingTimeWindowReservoir(5, TimeUnit.MINUTES));
    }

}
