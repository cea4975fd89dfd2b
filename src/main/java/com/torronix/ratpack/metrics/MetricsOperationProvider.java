/*
 * Source of asynchronous metric setup; MetricsReporterService runs every bound instance before
 * starting reporters.
 */
package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricRegistry;

import ratpack.exec.Operation;

public interface MetricsOperationProvider {
    Operation createOperation(MetricRegistry metricRegistry);
}
