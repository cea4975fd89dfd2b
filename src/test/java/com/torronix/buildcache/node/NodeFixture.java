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
import java.util.Base64;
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
    /** Set by startRegistered: the controller the node is registered with, and the node's key there. */
    private URI hub;
    private String key;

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
        writeConfig(dataDir, "version: 1", "registration:",
            "  serverAddress: \"" + serverAddress + "\"",
            "  nodeAddress: \"http://localhost:" + port + "\"",
            "  key: \"" + key + "\"",
            "  secret: \"" + secret + "\"");
        NodeFixture node = start(dataDir, "--port", Integer.toString(port));
        node.hub = serverAddress;
        node.key = key;
        return node;
    }

    /**
     * Sends a controller -> node call (e.g. "state-snapshot/v4") with the JSON request to this node through the Acme Hub
     * stand-in it was registered with (startRegistered); fails unless the stand-in answers 200. Gives the node's answer.
     */
    public String controllerCall(String call, String json) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(hub.resolve("send/" + key + "/" + call))
            .POST(HttpRequest.BodyPublishers.ofString(json)));
        if (response.statusCode() != 200) {
            throw new AssertionError(call + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * The Authorization header value of Basic auth.
     */
    public static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the DER bytes as a PEM file with the label, e.g. "PRIVATE KEY" or "CERTIFICATE".
     */
    public static Path pem(Path file, String label, byte[] der) throws Exception {
        String text = "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
            + "\n-----END " + label + "-----\n";
        return Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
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

    /**
     * Writes the lines as the node's conf/config.yaml under dataDir, and returns that file.
     */
    public static Path writeConfig(Path dataDir, String... lines) throws Exception {
        return Files.write(Files.createDirectories(dataDir.resolve("conf")).resolve("config.yaml"), Arrays.asList(lines));
    }

    /**
     * Whether the Acme Hub stand-in printed, to hubOut, an event of that type and key from that node. One event a line;
     * Jackson's field order is not fixed, so type and key are found apart.
     */
    public static boolean hubHasEvent(ByteArrayOutputStream hubOut, String node, String type, String key) {
        return hubOut.toString(StandardCharsets.UTF_8).lines()
            .anyMatch(line -> line.startsWith("event from " + node + ": ") && line.contains("\"@type\":\"" + type + "\"")
                && line.contains("\"key\":\"" + key + "\""));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
