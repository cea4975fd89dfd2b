/*
 * Feature key that MetricsModule registers to decide whether MetricsReporterService adds a StatsD
 * reporter.
 */
package com.torronix.ratpack.metrics;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
public interface StatsDReporterFeature extends ConfigFeature<MetricsConfig> {
}
