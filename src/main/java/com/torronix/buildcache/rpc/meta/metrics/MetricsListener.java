/*
 * Callback that receives each call's CallStats, split by whether the call was sent or received;
 * NOOP ignores both, for setups that record nothing.
 */
package com.torronix.buildcache.rpc.meta.metrics;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

public interface MetricsListener {
    MetricsListener NOOP = new MetricsListener() {
        @Override
        public void recordSent(RpcDescriptor<?, ?> rpc, CallStats stats) {
        }

        @Override
        public void recordReceived(RpcDescriptor<?, ?> rpc, CallStats stats) {
        }
    };

    void recordSent(RpcDescriptor<?, ?> rpc, CallStats stats);

    void recordReceived(RpcDescriptor<?, ?> rpc, CallStats stats);
}
