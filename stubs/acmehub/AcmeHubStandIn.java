/*
 * Stands in for the Acme Hub, the server that registers and commands build cache nodes. The Acme Hub is not part
 * of this project and is not rebuilt here; this plain stand-in lets the node's controller code run against a
 * server on this machine, using the project's own RPC classes:
 * - it answers the node -> controller calls under cache-admin/node-api/: max-node-version (GET), sign-in/v1 (after
 *   calling the node's sign-in-callback/v1), check-in/v1, cache-events/v1 (printing each event) and
 *   authenticate-node2node/v1, accepting only the node keys and secrets it was started with;
 * - POST /send/<nodeKey>/<name>/<version> forwards a JSON body to the signed-in node's
 *   cache-node/controller-api/<name>/<version> with that node's token, and prints and returns the answer as JSON.
 * It computes nothing the node computes.
 *
 *   java -cp build-cache-node.jar:lib/* acmehub.AcmeHubStandIn --port 5070 --node key1:secret1 [--node key2:secret2 ...]
 *       [--max-node-version N]
 */
package acmehub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.SignInCallback_1;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.client.RpcClient;
import com.torronix.buildcache.rpc.meta.codec.Codec;
import com.torronix.buildcache.rpc.meta.metrics.MetricsListener;
import com.torronix.buildcache.rpc.meta.server.RpcEndpoint;
import com.torronix.buildcache.rpc.meta.server.RpcEndpointErrorConfig;
import com.torronix.buildcache.rpc.meta.server.RpcEndpointHandler;
import com.torronix.buildcache.rpc.meta.server.RpcErrorHandler;
import com.torronix.buildcache.rpc.node2controller.AuthenticateNode2Node_1;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1;
import com.torronix.buildcache.rpc.node2controller.CheckIn_1;
import com.torronix.buildcache.rpc.node2controller.MaxNodeVersionHandler;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerSignIn_1;
import com.torronix.ratpack.concurrency.SubscriptionRegistry;

import io.netty.buffer.ByteBufAllocator;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ratpack.exec.Promise;
import ratpack.handling.Chain;
import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.http.client.HttpClient;
import ratpack.server.PublicAddress;
import ratpack.server.RatpackServer;

/**
 * Runs a Ratpack server that answers build cache nodes as their controller. At construction it
 * gathers each RpcDescriptor held in a public field of ControllerApi, keyed by its path, so that
 * send can turn a name/version pair from the URL into a typed call. A sign-in that the node's
 * callback confirms creates a session with a random token, stored under both the node key and the
 * token; any earlier session of that key is dropped from the token map. Handlers built by endpoint
 * resolve a caller's token through sessionsByToken. forward replays a JSON body to a node using
 * the token stored for it.
 */
public final class AcmeHubStandIn implements AutoCloseable {

    private static final ObjectMapper PRINTER = new ObjectMapper();

    private final Map<String, String> secrets;
    private final PrintStream out;
    private final Clock clock = Clock.systemUTC();
    private final HttpClient httpClient;
    private final RpcClient client;
    private final Map<String, RpcDescriptor<?, ?>> controllerApi = new LinkedHashMap<>();
    private final Map<String, NodeSession> sessionsByToken = new ConcurrentHashMap<>();
    private final Map<String, NodeSession> sessionsByKey = new ConcurrentHashMap<>();
    public final RatpackServer server;

    public AcmeHubStandIn(int port, Map<String, String> secrets, int maxNodeVersion, PrintStream out) throws Exception {
        this.secrets = secrets;
        this.out = out;
        this.httpClient = HttpClient.of(s -> s.poolSize(0).useJdkAddressResolver());
        this.client = RpcClient.create(httpClient, Codec.DEFAULT, MetricsListener.NOOP, ByteBufAllocator.DEFAULT,
            Duration.ofSeconds(5), Duration.ofSeconds(30), 10 * 1024 * 1024, clock);
        for (Field field : ControllerApi.class.getFields()) {
            if (field.get(null) instanceof RpcDescriptor) {
                RpcDescriptor<?, ?> descriptor = (RpcDescriptor<?, ?>) field.get(null);
                controllerApi.put(descriptor.path, descriptor);
            }
        }
        this.server = RatpackServer.start(s -> s
            .serverConfig(c -> c.port(port))
            .handlers(chain -> chain
                .get(MaxNodeVersionHandler.PATH, new MaxNodeVersionHandler(maxNodeVersion))
                .prefix(Node2ControllerEndpoints.BASE_PATH, this::nodeApi)
                .post("send/:nodeKey/:name/:version", this::send)
                .get("nodes/:nodeKey", ctx -> ctx.render(String.valueOf(sessionsByKey.get(ctx.getPathTokens().get("nodeKey")))))
                .get(ctx -> ctx.render("Acme Hub stand-in. Signed-in nodes: " + sessionsByKey.values()))
            )
        );
        out.println("Acme Hub stand-in started (port: " + server.getBindPort() + "), nodes: " + secrets.keySet());
    }

    public static void main(String[] args) throws Exception {
        int port = 5070;
        int maxNodeVersion = 99;
        Map<String, String> secrets = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if (args[i].equals("--port")) {
                port = Integer.parseInt(value);
            } else if (args[i].equals("--max-node-version")) {
                maxNodeVersion = Integer.parseInt(value);
            } else if (args[i].equals("--node") && value.indexOf(':') > 0) {
                secrets.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
            } else {
                System.err.println("usage: acmehub.AcmeHubStandIn [--port N] --node key:secret [--node key:secret ...] [--max-node-version N]");
                System.exit(1);
            }
            i++;
        }
        new AcmeHubStandIn(port, secrets, maxNodeVersion, System.out);
    }

    public URI address() {
        return URI.create("http://localhost:" + server.getBindPort() + "/");
    }

    @Override
    public void close() throws Exception {
        server.stop();
        httpClient.close();
    }

    // Node -> controller calls. Sign-in goes without a session; the others carry the token sign-in gave.
    private void nodeApi(Chain api) throws Exception {
        api.register(r -> r.add(new RpcErrorHandler(clock, new RpcEndpointErrorConfig(null))));
        api.post(Node2ControllerEndpoints.SIGN_IN.path, endpoint(Node2ControllerEndpoints.SIGN_IN, false, (ctx, request, session) -> signIn(ctx, request)));
        api.post(Node2ControllerEndpoints.CHECK_IN.path, endpoint(Node2ControllerEndpoints.CHECK_IN, true, (ctx, request, session) -> {
            session.lastCheckIn = clock.instant();
            out.println("check-in from " + session.key);
            return Promise.value(new CheckIn_1.Response());
        }));
        api.post(Node2ControllerEndpoints.CACHE_EVENTS.path, endpoint(Node2ControllerEndpoints.CACHE_EVENTS, true, (ctx, request, session) -> {
            for (CacheEvents_1.Request.Event<?> event : request.events) {
                out.println("event from " + session.key + ": " + PRINTER.writeValueAsString(event));
            }
            return Promise.value(new CacheEvents_1.Response());
        }));
        api.post(Node2ControllerEndpoints.AUTHENTICATE_NODE.path, endpoint(Node2ControllerEndpoints.AUTHENTICATE_NODE, true, (ctx, request, session) -> {
            String secret = secrets.get(request.nodeKey);
            AuthenticateNode2Node_1.Response.AuthenticateResult result = secret == null ? AuthenticateNode2Node_1.Response.AuthenticateResult.UNKNOWN_NODE
                : secret.equals(request.nodeSecret) ? AuthenticateNode2Node_1.Response.AuthenticateResult.OK
                : AuthenticateNode2Node_1.Response.AuthenticateResult.INCORRECT_SECRET;
            out.println("authenticate-node2node from " + session.key + " for " + request.nodeKey + ": " + result);
            return Promise.value(new AuthenticateNode2Node_1.Response(result));
        }));
    }

    private Promise<Node2ControllerSignIn_1.Response> signIn(Context ctx, Node2ControllerSignIn_1.Request request) {
        String secret = secrets.get(request.key);
        if (secret == null || !secret.equals(request.secret)) {
            Node2ControllerSignIn_1.Response.Failure failure = secret == null
                ? Node2ControllerSignIn_1.Response.Failure.UNKNOWN_NODE : Node2ControllerSignIn_1.Response.Failure.INCORRECT_SECRET;
            out.println("sign-in of " + request.key + " refused: " + failure);
            return Promise.value(Node2ControllerSignIn_1.Response.ofFailure(failure));
        }
        URI nodeAddress = URI.create(request.publicAddress);
        URI nodePage = ctx.get(PublicAddress.class).builder().path("nodes/" + request.key).build();
        return client.send(nodeAddress, ControllerApi.signInCallback, new SignInCallback_1.Request(request.key, request.secret), null)
            .map(callback -> {
                if (!callback.verified) {
                    out.println("sign-in of " + request.key + " refused by the node's callback: " + callback.failure);
                    return Node2ControllerSignIn_1.Response.ofFailure(Node2ControllerSignIn_1.Response.Failure.valueOf(callback.failure.name()));
                }
                NodeSession session = new NodeSession(request.key, nodeAddress, new RpcSessionToken(UUID.randomUUID().toString()), clock.instant());
                Optional.ofNullable(sessionsByKey.put(request.key, session)).ifPresent(old -> sessionsByToken.remove(old.token.value));
                sessionsByToken.put(session.token.value, session);
                out.println("sign-in of " + request.key + " (version " + request.version + ") from " + nodeAddress + ": signed in");
                return Node2ControllerSignIn_1.Response.ofToken(session.token.value, nodePage);
            })
            .mapError(e -> {
                out.println("sign-in of " + request.key + ": calling " + nodeAddress + " failed: " + e);
                return Node2ControllerSignIn_1.Response.ofFailure(Node2ControllerSignIn_1.Response.Failure.ERROR_CALLING_NODE);
            });
    }

    // Controller -> node calls, sent by a person: POST /send/<nodeKey>/<name>/<version> with the request as JSON.
    private void send(Context ctx) {
        String key = ctx.getPathTokens().get("nodeKey");
        String path = ctx.getPathTokens().get("name") + "/" + ctx.getPathTokens().get("version");
        RpcDescriptor<?, ?> descriptor = controllerApi.get(path);
        NodeSession session = sessionsByKey.get(key);
        if (descriptor == null || session == null) {
            ctx.getResponse().status(404).send(descriptor == null ? "No controller -> node call " + path + ", known: " + controllerApi.keySet()
                : "Node " + key + " is not signed in");
            return;
        }
        ctx.getRequest().getBody().then(body -> forward(ctx, session, descriptor, body.getText()));
    }

    private <REQ, RES> void forward(Context ctx, NodeSession session, RpcDescriptor<REQ, RES> descriptor, String json) {
        REQ request;
        try {
            request = Codec.DEFAULT.deserializeFromJson(descriptor.requestType, json.isEmpty() ? "{}" : json);
        } catch (RuntimeException e) {
            ctx.getResponse().status(400).send("Not a " + descriptor.requestType + ": " + e.getMessage());
            return;
        }
        client.send(session.address, descriptor, request, session.token)
            .onError(e -> {
                out.println(descriptor.path + " to " + session.key + " failed: " + e);
                if (e instanceof RpcErrorResponseException) {
                    ctx.render(((RpcErrorResponseException) e).response);
                } else {
                    ctx.getResponse().status(502).send(e.toString());
                }
            })
            .then(response -> {
                String answer = Codec.DEFAULT.serializeToJson(response);
                out.println(descriptor.path + " to " + session.key + ": " + answer);
                ctx.getResponse().contentType("application/json").send(answer);
            });
    }

    private <REQ, RES> Handler endpoint(RpcDescriptor<REQ, RES> descriptor, boolean needsSession, Call<REQ, RES> call) {
        RpcEndpoint<REQ, RES, NodeSession> endpoint = new RpcEndpoint<REQ, RES, NodeSession>(descriptor) {
            @Override
            public boolean requiresSession() {
                return needsSession;
            }

            @Override
            public Promise<RES> handle(Context context, REQ request, NodeSession session) {
                return Promise.flatten(() -> call.answer(context, request, session));
            }
        };
        return new RpcEndpointHandler<>(endpoint, Codec.DEFAULT, MetricsListener.NOOP, ByteBufAllocator.DEFAULT,
            token -> Promise.value(Optional.ofNullable(sessionsByToken.get(token.value))), new SubscriptionRegistry(), clock);
    }

    private interface Call<REQ, RES> {
        Promise<RES> answer(Context ctx, REQ request, NodeSession session) throws Exception;
    }

    private static final class NodeSession {
        final String key;
        final URI address;
        final RpcSessionToken token;
        final Instant signedInAt;
        volatile Instant lastCheckIn;

        NodeSession(String key, URI address, RpcSessionToken token, Instant signedInAt) {
            this.key = key;
            this.address = address;
            this.token = token;
            this.signedInAt = signedInAt;
        }

        @Override
        public String toString() {
            return key + " at " + address + " (signed in " + signedInAt + ", last check-in " + lastCheckIn + ")";
        }
    }
}
