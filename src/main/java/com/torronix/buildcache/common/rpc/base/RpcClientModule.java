/*
 * Builds the application's RpcClient for Guice and binds the installer that servers use to mount
 * RPC endpoints. The client is created once from the HTTP config, codec, metrics listener,
 * allocator and clock. That single instance is then shared by everything that injects it.
 */
package com.torronix.buildcache.common.rpc.base;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.meta.client.RpcClient;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.codec.CodecModule;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.buildcache.rpc.meta.metrics.MetricsModule;

import io.netty.buffer.ByteBufAllocator;

import java.time.Clock;

import ratpack.http.client.HttpClient;

public final class RpcClientModule extends AbstractModule {

    @Override
    protected void configure() {
        // Injector creation fails here, rather than later, if no other module binds a
        // MetricRegistry.
        requireBinding(MetricRegistry.class);
        install(new MetricsModule());
        install(new CodecModule());
        bind(RpcEndpointInstaller.class);
    }

    @Provides
    @Singleton
    RpcClient provideRpcClient(
        Codec serialization,
        ByteBufAllocator allocator,
        HttpRpcClientConfig config,
        MetricsListener metricsSink,
        Clock clock
    ) throws Exception {
        // The pool size configures the underlying Ratpack HttpClient. Both timeouts and the
        // response-length cap go to RpcClient.create instead.
        return RpcClient.create(HttpClient.of(r -> r.poolSize(config.poolSize)), serialization, metricsSink, allocator, config.connectionTimeout, config.readTimeout, config.maxResponseLength, clock);
    }
}
