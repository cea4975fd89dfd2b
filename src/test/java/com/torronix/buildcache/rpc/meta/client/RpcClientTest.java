/*
 * Checks how RpcClient turns failures of a check-in call into exception types. The send helper
 * builds a client inside an ExecHarness execution with an HTTP pool size of 0. It sends one
 * CHECK_IN request with a fixed session token to a base URI and returns the throwable of the
 * result. A closed port must give RpcConnectionException, while an embedded Ratpack app answers
 * either with an RPC error body or with a plain 404.
 */
package com.torronix.buildcache.rpc.meta.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.torronix.buildcache.rpc.error.RpcConnectionException;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.error.RpcResponseException;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.buildcache.rpc.node2controller.CheckIn_1;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;

import io.netty.buffer.UnpooledByteBufAllocator;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import ratpack.exec.ExecResult;
import ratpack.http.client.HttpClient;
import ratpack.test.embed.EmbeddedApp;
import ratpack.test.exec.ExecHarness;

class RpcClientTest {

    @Test
    void mapsRefusedConnectionOntoConnectionException() throws Exception {
        int port;
        // Opens and closes a socket on a free port so that nothing listens there when the request
        // is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        Throwable error = send(URI.create("http://localhost:" + port + "/"));

        assertInstanceOf(RpcConnectionException.class, error);
    }

    @Test
    void mapsErrorResponsesOntoResponseExceptions() throws Exception {
        // The first handler answers the check-in path under rpc/cache-admin/node-api with an
        // INVALID_SESSION error body, and every other path gets a plain 404.
        try (EmbeddedApp app = EmbeddedApp.fromHandlers(chain -> chain
            .post("rpc/cache-admin/node-api/check-in/v1", ctx -> ctx.render(RpcErrorResponse.create(RpcErrorResponse.Type.INVALID_SESSION, "Invalid session token")))
            .all(ctx -> ctx.getResponse().status(404).send("not here"))
        )) {
            // With base rpc/ the request reaches the error handler, so the client decodes the body
            // into RpcErrorResponseException.
            Throwable error = send(app.getAddress().resolve("rpc/"));
            RpcErrorResponseException errorResponse = assertInstanceOf(RpcErrorResponseException.class, error);
            assertEquals(RpcErrorResponse.Type.INVALID_SESSION, errorResponse.response.getType());

            // Without the rpc/ prefix the path misses, and the plain 404 text maps onto
            // RpcResponseException instead.
            assertInstanceOf(RpcResponseException.class, send(app.getAddress()));
        }
    }

    private static Throwable send(URI base) throws Exception {
        // A fresh harness for each send, closed once the result is in.
        try (ExecHarness harness = ExecHarness.harness()) {
            ExecResult<CheckIn_1.Response> result = harness.yield(e -> {
                RpcClient client = RpcClient.create(HttpClient.of(s -> s.poolSize(0)), Codec.DEFAULT, MetricsListener.NOOP,
                    UnpooledByteBufAllocator.DEFAULT, Duration.ofSeconds(5), Duration.ofSeconds(5), 1024 * 1024, Clock.systemUTC());
                return client.send(base, Node2ControllerEndpoints.CHECK_IN, new CheckIn_1.Request(), new RpcSessionToken("token"));
            });
            // On success this is null, which would fail the instance checks in the tests.
            return result.getThrowable();
        }
    }
}
