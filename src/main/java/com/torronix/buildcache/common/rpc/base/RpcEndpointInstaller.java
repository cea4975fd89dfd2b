/*
 * Mounts RPC endpoints onto a Ratpack chain. Under one base path prefix, it registers the shared
 * error handler and adds a POST route for each endpoint's path. Each route is served by its own
 * RpcEndpointHandler, built from this singleton's injected codec, allocator, metrics listener,
 * clock and subscription registry, plus the session validator passed by the caller.
 * RpcHandlerAction is the caller that resolves the validator and endpoints from the registry and
 * hands them in.
 */
package com.torronix.buildcache.common.rpc.base;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.buildcache.rpc.meta.server.RpcEndpoint;
import com.torronix.buildcache.rpc.meta.server.RpcEndpointHandler;
import com.torronix.buildcache.rpc.meta.server.RpcErrorHandler;
import com.torronix.buildcache.rpc.meta.server.SessionValidator;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;

import io.netty.buffer.ByteBufAllocator;

import java.time.Clock;

import ratpack.handling.Chain;

@Singleton
public final class RpcEndpointInstaller {

    private final Codec serialization;
    private final RpcErrorHandler errorHandler;
    private final ByteBufAllocator allocator;
    private final MetricsListener metricsSink;
    private final Clock clock;

    /**
     * This is one registry instance, and every handler created by installEndpoints receives it.
     */
    private SubscriptionRegistry cancelSubscriptionOnStopService;

    @Inject
    RpcEndpointInstaller(
        Codec serialization,
        RpcErrorHandler errorHandler,
        ByteBufAllocator allocator,
        MetricsListener metricsSink,
        Clock clock,
        SubscriptionRegistry cancelSubscriptionOnStopService
    ) {
        this.serialization = serialization;
        this.errorHandler = errorHandler;
        this.allocator = allocator;
        this.metricsSink = metricsSink;
        this.clock = clock;
        this.cancelSubscriptionOnStopService = cancelSubscriptionOnStopService;
    }

    public <SES, E extends RpcEndpoint<?, ?, SES>> void installEndpoints(
        Chain chain,
        String base,
        SessionValidator<SES> sessionValidator,
        Iterable<E> endpoints
    ) throws Exception {
        chain.prefix(base, c1 -> {
            // Because the error handler is added to the prefix chain's registry, handlers mounted
            // below this prefix resolve it from their context.
            c1.register(r -> r.add(errorHandler));
            for (E endpoint : endpoints) {
                // A new handler is built for each endpoint. The same validator and shared
                // dependencies are passed to every one of them.
                c1.post(
                    endpoint.path(),
                    new RpcEndpointHandler(
                        endpoint,
                        serialization,
                        metricsSink,
                        allocator,
                        sessionValidator,
                        cancelSubscriptionOnStopService,
                        clock
                    )
                );
            }
        });
    }

}
