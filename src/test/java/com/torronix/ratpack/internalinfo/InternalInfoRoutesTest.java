/*
 * Starts a node twice with different configuration and probes the /info routes over HTTP. With the
 * audience set to PRIVATE, the version, headers and secure routes all answer 200 to requests that
 * carry no credentials. With internalInfo credentials set, a secure route answers 401 with a Basic
 * challenge until the right user and password are sent.
 */
package com.torronix.ratpack.internalinfo;

import com.torronix.buildcache.node.NodeFixture;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.torronix.buildcache.node.NodeFixture.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /info as the node mounts it. In the shipped mode (PROD, PUBLIC) the secure routes ask for the internalInfo
 * credentials; in PROD, PRIVATE loopback requests reach them through the local anonymous access feature.
 */
class InternalInfoRoutesTest {

    /**
     * The private test checks all three paths; the credentials test probes only the first.
     */
    private static final List<String> SECURE = Arrays.asList("/info/secure/config", "/info/secure/features", "/info/secure/metrics");
    private static final String PASSWORD = "Str0ng#Passw0rd-Value-42";

    @Test
    void versionAndHeadersAnswerAndSecureRoutesAreOpenToLoopbackWhenPrivate(@TempDir Path dir) throws Exception {
        try (NodeFixture node = NodeFixture.start(dir, "--config", "mode.audience=PRIVATE")) {
            HttpResponse<String> version = node.get("/info/version");
            assertEquals(200, version.statusCode());
            // Only the presence of a "timestamp" JSON key is checked; passing the body as the
            // message shows it when the check fails.
            assertTrue(version.body().contains("\"timestamp\""), version.body());

            // The custom header is sent through send, and the check below looks for its value in
            // the body, so the route reports the request's own headers.
            HttpResponse<String> headers = node.send(HttpRequest.newBuilder(node.uri("/info/headers")).header("X-Probe", "probe-value"));
            assertEquals(200, headers.statusCode());
            assertTrue(headers.body().contains("probe-value"), headers.body());

            for (String path : SECURE) {
                assertEquals(200, node.get(path).statusCode(), path);
            }
            // The body names the request timing metric, so request metrics are registered and
            // exposed in this mode.
            assertTrue(node.get("/info/secure/metrics").body().contains("all.request.response.time"));
        }
    }

    @Test
    void secureRoutesAskForTheConfiguredCredentialsWithoutLocalAnonymousAccess(@TempDir Path dir) throws Exception {
        try (NodeFixture node = NodeFixture.start(dir, "--config",
            "internalInfo.credentials.username=admin", "internalInfo.credentials.password=" + PASSWORD)) {
            // One auth handler runs before every secure route; the routes themselves answer in the test above.
            String path = "/info/secure/config";
            HttpResponse<String> anonymous = node.get(path);
            assertEquals(401, anonymous.statusCode());
            // Without an Authorization header the answer carries a Basic challenge naming the
            // realm.
            assertEquals("Basic realm=\"Internal Info\"", anonymous.headers().firstValue("WWW-Authenticate").orElse(null));
            // A right user with a wrong password is refused too, so the password is compared and
            // not only the user.
            assertEquals(401, node.send(HttpRequest.newBuilder(node.uri(path)).header("Authorization", basic("admin", "wrong"))).statusCode());
            // basic from the fixture builds the Authorization header value from the user and
            // password.
            assertEquals(200, node.send(HttpRequest.newBuilder(node.uri(path)).header("Authorization", basic("admin", PASSWORD))).statusCode());
        }
    }
}
