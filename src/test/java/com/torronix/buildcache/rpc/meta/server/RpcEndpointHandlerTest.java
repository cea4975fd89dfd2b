/*
 * Mounts one RpcEndpointHandler in an embedded Ratpack app and checks the error types it answers
 * with. The endpoint always answers OK, and the session validator accepts only the token good, so
 * every error seen comes from the handler's own checks on the session header or the body.
 * Responses are decoded as RpcErrorResponse JSON, and only their type is compared.
 */
package com.torronix.buildcache.rpc.meta.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.buildcache.rpc.node2controller.AuthenticateNode2Node_1;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;

import io.netty.buffer.UnpooledByteBufAllocator;

import java.time.Clock;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import ratpack.exec.Promise;
import ratpack.handling.Context;
import ratpack.http.client.ReceivedResponse;
import ratpack.test.embed.EmbeddedApp;

class RpcEndpointHandlerTest {

    /**
     * The header the handler reads the session token from; the post helper sets it on each
     * request.
     */
    private static final String SESSION_HEADER = "X-Build-Cache-Node-Session-Token";

    @Test
    void answersInvalidSessionForWrongToken() throws Exception {
        try (EmbeddedApp app = app()) {
            // The body is valid here, so INVALID_SESSION can only come from the token.
            ReceivedResponse response = post(app, "wrong", "{\"nodeKey\":\"k\",\"nodeSecret\":\"s\"}");

            assertEquals(RpcErrorResponse.Type.INVALID_SESSION, errorType(response));
        }
    }

    @Test
    void answersInvalidRequestForBadBody() throws Exception {
        try (EmbeddedApp app = app()) {
            // Malformed JSON sent with an accepted token.
            assertEquals(RpcErrorResponse.Type.INVALID_REQUEST, errorType(post(app, "good", "{not json")));
            // Well formed, but nodeKey must not be empty.
            assertEquals(RpcErrorResponse.Type.INVALID_REQUEST, errorType(post(app, "good", "{\"nodeKey\":\"\",\"nodeSecret\":\"s\"}")));
        }
    }

    private static EmbeddedApp app() throws Exception {
        RpcEndpoint<AuthenticateNode2Node_1.Request, AuthenticateNode2Node_1.Response, String> endpoint =
            new RpcEndpoint<AuthenticateNode2Node_1.Request, AuthenticateNode2Node_1.Response, String>(Node2ControllerEndpoints.AUTHENTICATE_NODE) {
                @Override
                public Promise<AuthenticateNode2Node_1.Response> handle(Context context, AuthenticateNode2Node_1.Request request, String session) {
                    // None of the failing requests reach this; it only gives the handler a success
                    // path.
                    return Promise.value(new AuthenticateNode2Node_1.Response(AuthenticateNode2Node_1.Response.AuthenticateResult.OK));
                }
            };
        // Maps the token good to a session value and any other token to no session.
        SessionValidator<String> sessions = token -> Promise.value("good".equals(token.value) ? Optional.of("session") : Optional.empty());
        RpcEndpointHandler<?, ?, String> handler = new RpcEndpointHandler<>(endpoint, Codec.DEFAULT, MetricsListener.NOOP,
            UnpooledByteBufAllocator.DEFAULT, sessions, new SubscriptionRegistry(), Clock.systemUTC());
        // Added to the registry of the prefixed chain, where the handler's requests run; the error
        // config gets null as its only argument.
        RpcErrorHandler errorHandler = new RpcErrorHandler(Clock.systemUTC(), new RpcEndpointErrorConfig(null));
        // The prefix plus endpoint.path() must give the path post() uses,
        // cache-admin/node-api/authenticate-node2node/v1.
        return EmbeddedApp.fromHandlers(chain -> chain.prefix("cache-admin/node-api", c -> {
            c.register(r -> r.add(errorHandler));
            c.post(endpoint.path(), handler);
        }));
    }

    private static ReceivedResponse post(EmbeddedApp app, String token, String body) {
        // Asks for a JSON reply and sends the body as JSON text, with the given token in the
        // session header.
        return app.getHttpClient()
            .requestSpec(s -> s.headers(h -> h.set("Accept", "application/json").set(SESSION_HEADER, token))
                .body(b -> b.type("application/json").text(body)))
            .post("cache-admin/node-api/authenticate-node2node/v1");
    }

    private static RpcErrorResponse.Type errorType(ReceivedResponse response) {
        // Reads the reply body as an RpcErrorResponse; a body that is not one makes the decode
        // fail the test.
        return Codec.DEFAULT.deserializeFromJson(TypeToken.of(RpcErrorResponse.class), response.getBody().getText()).getType();
    }
}
