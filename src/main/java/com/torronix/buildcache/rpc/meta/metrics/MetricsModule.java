/*
 * Routes MetricsListener injection to the singleton RpcMetrics, which writes to a MetricRegistry.
 */
package com.torronix.buildcache.rpc.meta.metrics;

import com.google.inject.AbstractModule;

public final class MetricsModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(MetricsListener.class).to(RpcMetrics.class);
    }
}
