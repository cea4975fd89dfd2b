/*
 * Immutable record of one RPC call: body sizes in each direction, elapsed time and a failure flag,
 * consumed by MetricsListener implementations such as RpcMetrics.
 */
package com.torronix.buildcache.rpc.meta.metrics;

import java.time.Duration;

public final class CallStats {
    public final long sentBodySize;
    public final long receivedBodySize;
    public final Duration duration;
    public final boolean failed;

    public CallStats(long sentBodySize, long receivedBodySize, Duration duration, boolean failed) {
        this.sentBodySize = sentBodySize;
        this.receivedBodySize = receivedBodySize;
        this.duration = duration;
        this.failed = failed;
    }
}
