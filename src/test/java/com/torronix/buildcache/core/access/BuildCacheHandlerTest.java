/*
 * Starts one node for the whole class from a written config and checks the HTTP status codes of
 * /cache/{key}. It covers a round trip of random bytes, the size limit, a miss, an invalid key, an
 * unsupported method, anonymous writes, and a wrong password that draws a Basic challenge.
 */
package com.torronix.buildcache.core.access;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.buildcache.node.NodeFixture;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /cache/{key} of a node whose conf/config.yaml allows 1 MB per entry, anonymous reads and one read-write user.
 */
class BuildCacheHandlerTest {

    /**
     * Authorization header value for the one read-write user in the config.
     */
    private static final String CI = NodeFixture.basic("ci", "ci-secret");

    @TempDir
    static Path dir;

    static NodeFixture node;

    @BeforeAll
    static void start() throws Exception {
        NodeFixture.writeConfig(dir,
            "version: 1",
            "cache:",
            "  maxArtifactSize: 1",
            "  credentials:",
            "    anonymousLevel: READ",
            "    users:",
            "      - username: ci",
            "        password: ci-secret",
            "        level: READWRITE");
        node = NodeFixture.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        node.close();
    }

    @Test
    void putThenGetGivesTheBytesBackAndOtherRequestsTheirStatus() throws Exception {
        // 100 000 bytes from a fixed seed: well under the 1 MB limit, and the same content every
        // run.
        byte[] bytes = new byte[100_000];
        new Random(1).nextBytes(bytes);

        assertEquals(200, status(put("/cache/0a1b2c", bytes).header("Authorization", CI)));
        HttpResponse<byte[]> hit = node.http.send(HttpRequest.newBuilder(node.uri("/cache/0a1b2c")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, hit.statusCode());
        assertArrayEquals(bytes, hit.body());

        // Before the 400: Ratpack 1.9 fails to refuse a too large body on a connection whose previous body went unread.
        assertEquals(413, status(put("/cache/big1", new byte[1024 * 1024 + 1]).header("Authorization", CI)));
        assertEquals(404, node.get("/cache/0a1b2d").statusCode());
        // Not-A-Key is refused as a key with 400, while the lowercase hex keys above were
        // accepted.
        assertEquals(400, status(put("/cache/Not-A-Key", bytes).header("Authorization", CI)));
        // POST on an existing key is answered with 405 Method Not Allowed, not treated as a write.
        assertEquals(405, status(HttpRequest.newBuilder(node.uri("/cache/0a1b2c")).POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).header("Authorization", CI)));
    }

    @Test
    void anonymousMayOnlyReadAndBadCredentialsAreChallenged() throws Exception {
        byte[] bytes = "output".getBytes(StandardCharsets.UTF_8);

        // With no Authorization header the request is anonymous, and its READ level forbids PUT:
        // 403, and nothing is stored, as the following 404 shows.
        assertEquals(403, status(put("/cache/a1", bytes)));
        assertEquals(404, node.get("/cache/a1").statusCode());
        assertEquals(200, status(put("/cache/a1", bytes).header("Authorization", CI)));
        assertEquals("output", node.get("/cache/a1").body());

        // A known user with a wrong password gets 401, not 403, together with a WWW-Authenticate
        // header starting with Basic.
        HttpResponse<String> badPassword = node.send(put("/cache/a2", bytes).header("Authorization", NodeFixture.basic("ci", "wrong")));
        assertEquals(401, badPassword.statusCode());
        assertTrue(badPassword.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    }

    private static HttpRequest.Builder put(String path, byte[] body) {
        return HttpRequest.newBuilder(node.uri(path)).PUT(HttpRequest.BodyPublishers.ofByteArray(body));
    }

    /**
     * Sends the built request and keeps only its status; the body is read as a string and dropped.
     */
    private static int status(HttpRequest.Builder request) throws Exception {
        return node.send(request).statusCode();
    }
}
