package com.torronix.buildcache.rpc.meta.client;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;

import io.netty.buffer.ByteBufAllocator;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;

import javax.annotation.Nullable;

import ratpack.exec.Promise;
import ratpack.http.client.HttpClient;

/**
 * Calls RPC endpoints of another server. Failures come as RpcConnectionException (not reachable),
 * RpcErrorResponseException (an RPC error answer), RpcResponseException (another non-200 answer)
 * or RpcUnexpectedResponseException (a 200 answer that is not the expected response).
 */
public interface RpcClient {

    static RpcClient create(
        HttpClient httpClient,
        Codec codec,
        MetricsListener metricsListener,
        ByteBufAllocator allocator,
        Duration connectTimeout,
        Duration readTimeout,
        int maxResponseLength,
        Clock clock
    ) {
        return new HttpRpcClient(httpClient, codec, metricsListener, allocator, connectTimeout, readTimeout, maxResponseLength, clock);
    }

    /**
     * POSTs the request to base + descriptor.fullPath, with the session token when given.
     */
    <REQ, RES> Promise<RES> send(URI base, RpcDescriptor<REQ, RES> descriptor, REQ request, @Nullable RpcSessionToken sessionToken);
}
