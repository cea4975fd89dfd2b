/*
 * Stand-in for StatsDReporter of com.readytalk:metrics3-statsd, which no registry here serves.
 * Written from this project's callers (MetricsReporterService): only the builder members they use.
 * A Dropwizard ScheduledReporter that sends the registry's values as StatsD gauge lines
 * ("name:value|g") over UDP.
 */
package com.readytalk.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each report turns the registry into StatsD gauge lines. Numeric gauges and counters give one
 * line each. Histograms give a count plus ten snapshot statistics. Meters give a count and four
 * converted rates. Timers give the meter lines plus snapshot lines scaled by the duration
 * conversion. Every line passes through gauge, which drops NaN and infinite values, applies the
 * prefix and sanitizes the name. send opens one socket per report and joins lines with newlines
 * into datagrams, starting a new one before a line would pass MAX_PACKET_BYTES. It logs rather
 * than throws when the host does not resolve or sending fails.
 */
public final class StatsDReporter extends ScheduledReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatsDReporter.class);

    /**
     * Lines are packed into datagrams of at most this many bytes, separated by newlines.
     */
    private static final int MAX_PACKET_BYTES = 1400;

    private final String host;
    private final int port;
    private final String prefix;

    private StatsDReporter(MetricRegistry registry, String host, int port, String prefix, TimeUnit rateUnit, TimeUnit durationUnit, MetricFilter filter) {
        super(registry, "statsd-reporter", filter, rateUnit, durationUnit);
        this.host = host;
        this.port = port;
        this.prefix = prefix;
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public static final class Builder {
        private final MetricRegistry registry;
        private String prefix;
        private TimeUnit rateUnit = TimeUnit.SECONDS;
        private TimeUnit durationUnit = TimeUnit.MILLISECONDS;
        private MetricFilter filter = MetricFilter.ALL;

        private Builder(MetricRegistry registry) {
            this.registry = registry;
        }

        /**
         * Every metric name is sent as {@code prefix.name}; a null or empty prefix sends the bare name.
         */
        public Builder prefixedWith(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public Builder filter(MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        public StatsDReporter build(String host, int port) {
            return new StatsDReporter(registry, host, port, prefix, rateUnit, durationUnit, filter);
        }
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void report(SortedMap<String, Gauge> gauges,
                       SortedMap<String, Counter> counters,
                       SortedMap<String, Histogram> histograms,
                       SortedMap<String, Meter> meters,
                       SortedMap<String, Timer> timers) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
            Object value = entry.getValue().getValue();
            // Only numeric gauges have a StatsD form.
            if (value instanceof Number) {
                gauge(lines, entry.getKey(), (Number) value);
            }
        }
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            gauge(lines, entry.getKey(), entry.getValue().getCount());
        }
        for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
            gauge(lines, entry.getKey() + ".count", entry.getValue().getCount());
            snapshot(lines, entry.getKey(), entry.getValue().getSnapshot(), 1.0);
        }
        for (Map.Entry<String, Meter> entry : meters.entrySet()) {
            metered(lines, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Timer> entry : timers.entrySet()) {
            metered(lines, entry.getKey(), entry.getValue());
            snapshot(lines, entry.getKey(), entry.getValue().getSnapshot(), convertDuration(1.0));
        }
        send(lines);
    }

    private void metered(List<String> lines, String name, Metered metered) {
        gauge(lines, name + ".count", metered.getCount());
        gauge(lines, name + ".m1_rate", convertRate(metered.getOneMinuteRate()));
        gauge(lines, name + ".m5_rate", convertRate(metered.getFiveMinuteRate()));
        gauge(lines, name + ".m15_rate", convertRate(metered.getFifteenMinuteRate()));
        gauge(lines, name + ".mean_rate", convertRate(metered.getMeanRate()));
    }

    /**
     * Snapshot values are multiplied by the factor: 1 for histograms, the duration conversion for timers
     * (whose snapshots hold nanoseconds).
     */
    private void snapshot(List<String> lines, String name, Snapshot snapshot, double factor) {
        gauge(lines, name + ".max", snapshot.getMax() * factor);
        gauge(lines, name + ".mean", snapshot.getMean() * factor);
        gauge(lines, name + ".min", snapshot.getMin() * factor);
        gauge(lines, name + ".stddev", snapshot.getStdDev() * factor);
        gauge(lines, name + ".p50", snapshot.getMedian() * factor);
        gauge(lines, name + ".p75", snapshot.get75thPercentile() * factor);
        gauge(lines, name + ".p95", snapshot.get95thPercentile() * factor);
        gauge(lines, name + ".p98", snapshot.get98thPercentile() * factor);
        gauge(lines, name + ".p99", snapshot.get99thPercentile() * factor);
        gauge(lines, name + ".p999", snapshot.get999thPercentile() * factor);
    }

    private void gauge(List<String> lines, String name, Number value) {
        String formatted = format(value);
        if (formatted == null) {
            return;
        }
        String statName = sanitize(prefix == null || prefix.isEmpty() ? name : prefix + "." + name);
        // A signed gauge value is a change to the last value in StatsD, so a negative value is sent
        // as a reset to 0 followed by the change.
        if (formatted.startsWith("-")) {
            lines.add(statName + ":0|g");
        }
        lines.add(statName + ":" + formatted + "|g");
    }

    /**
     * Plain decimal notation; null for NaN and infinities, which StatsD cannot take.
     */
    private static String format(Number value) {
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else {
            return value.toString();
        }
    }

    /**
     * ':', '|', '@' and whitespace have a meaning in the StatsD line format.
     */
    private static String sanitize(String name) {
        return name.replaceAll("[:|@\\s]", "_");
    }

    private void send(List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved()) {
            LOGGER.warn("Unable to resolve StatsD host {}", host);
            return;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            StringBuilder packet = new StringBuilder();
            for (String line : lines) {
                if (packet.length() > 0 && packet.length() + 1 + line.length() > MAX_PACKET_BYTES) {
                    sendPacket(socket, address, packet);
                }
                if (packet.length() > 0) {
                    packet.append('\n');
                }
                packet.append(line);
            }
            sendPacket(socket, address, packet);
        } catch (IOException e) {
            LOGGER.warn("Unable to send metrics to StatsD at {}:{}", host, port, e);
        }
    }

    private static void sendPacket(DatagramSocket socket, InetSocketAddress address, StringBuilder packet) throws IOException {
        byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, address));
        packet.setLength(0);
    }
}
