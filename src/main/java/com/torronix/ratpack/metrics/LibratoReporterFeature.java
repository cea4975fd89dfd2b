/*
 * Feature key that MetricsModule registers to decide whether MetricsReporterService adds a Librato
 * reporter.
 */
package com.torronix.ratpack.metrics;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
public interface LibratoReporterFeature extends ConfigFeature<MetricsConfig> {
}
