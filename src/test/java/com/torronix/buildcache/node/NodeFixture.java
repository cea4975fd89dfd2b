package com.torronix.buildcache.node;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ratpack.server.RatpackServer;

/**
 * Starts the node as BuildCacheNodeMain joins it: on a free port, with the given data dir, console output captured.
 */
public final class NodeFixture implements AutoCloseable {

    public final Path dataDir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    public final RatpackServer server;
    public final HttpClient http = HttpClient.newHttpClient();

    private NodeFixture(Path dataDir, String... args) throws Exception {
        this.dataDir = dataDir;
        List<String> cli = new ArrayList<>(Arrays.asList("--data-dir", dataDir.toString()));
        // A --port among the extra args (a port fixed beforehand, e.g. for a registration's node address) replaces port 0.
        if (!Arrays.asList(args).contains("--port")) {
            cli.addAll(Arrays.asList("--port", "0"));
        }
        cli.addAll(Arrays.asList(args));
        ConsoleLog console = ConsoleLog.forStreams(new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"));
        BuildCacheNodeMain main = new BuildCacheNodeMain(console, cli.toArray(new String[0]));
        Field field = BuildCacheNodeMain.class.getDeclaredField("server");
        field.setAccessible(true);
        this.server = (RatpackServer) field.get(main);
    }

    /**
     * Extra args follow {@code --data-dir dataDir --port 0}, e.g. {@code "--config", "key=value"}; a {@code --port} among
     * them replaces {@code --port 0}.
     */
    public static NodeFixture start(Path dataDir, String... args) throws Exception {
        return new NodeFixture(dataDir, args);
    }

    /**
     * Starts the node registered with the controller at serverAddress (e.g. the Acme Hub stand-in) as key/secret, on a
     * free port fixed beforehand so that the registration's nodeAddress names it.
     */
    public static NodeFixture startRegistered(Path dataDir, URI serverAddress, String key, String secret) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(dataDir.resolve("conf"));
        Files.writeString(dataDir.resolve("conf/config.yaml"), "version: 1\nregistration:\n"
            + "  serverAddress: \"" + serverAddress + "\"\n"
            + "  nodeAddress: \"http://localhost:" + port + "\"\n"
            + "  key: \"" + key + "\"\n"
            + "  secret: \"" + secret + "\"\n");
        return start(dataDir, "--port", Integer.toString(port));
    }

    /**
     * Polls the condition every 100 ms and fails after 20 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    public URI uri(String path) {
        return URI.create(server.getScheme() + "://localhost:" + server.getBindPort() + path);
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)));
    }

    public HttpResponse<String> put(String path, byte[] body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).PUT(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    public String stdout() {
        return out.toString(StandardCharsets.UTF_8);
    }

    public String stderr() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
