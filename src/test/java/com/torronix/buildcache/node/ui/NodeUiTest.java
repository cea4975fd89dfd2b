/*
 * Drives the node's web UI over HTTP the way a browser would, through one HttpClient whose cookie
 * manager keeps the CSRF cookie between requests. Pages are read as HTML strings and checked by
 * substring, and the CSRF token is scraped from a form's hidden field and posted back with each
 * form. Settings changes are checked three ways: the JSON from /snapshot, the page as it is
 * rendered again, and the conf/config.yaml the node writes. The last test writes a config with
 * uiAccess before start and checks the Basic auth challenge.
 */
package com.torronix.buildcache.node.ui;

import static com.torronix.buildcache.node.NodeFixture.basic;
import static com.torronix.buildcache.node.NodeFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.buildcache.node.NodeFixture;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's web UI as a browser uses it: the home page with its assets, the forms posted with the
 * page's CSRF token (and the CSRF cookie), and Basic auth from uiAccess.
 */
class NodeUiTest {

    /**
     * Captures the token from the hidden field each form carries; only lowercase letters and
     * digits are matched, so a token with other characters would not be found.
     */
    private static final Pattern CSRF_FIELD = Pattern.compile("name=\"_csrf_mitigation\" value=\"([a-z0-9]+)\"");
    /**
     * Matches href or src attributes whose value starts with /assets/; group 1 is the path then
     * requested from the node.
     */
    private static final Pattern ASSET = Pattern.compile("(?:href|src)=\"(/assets/[^\"]+)\"");

    /**
     * JUnit injects a fresh temporary directory here for each test, and it becomes the node's data
     * directory.
     */
    @TempDir
    Path dataDir;

    /** A browser-like client: keeps the CSRF cookie the node sets. */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Test
    void homePageShowsStatusSizesAndFormsAndServesItsAssets() throws Exception {
        try (NodeFixture node = NodeFixture.start(dataDir)) {
            // A 10 byte body, so the page can report 1 item at 10 B.
            assertEquals(200, node.put("/cache/abc123", "0123456789".getBytes(StandardCharsets.UTF_8)).statusCode());

            HttpResponse<String> page = get(node, "/");
            assertEquals(200, page.statusCode());
            assertTrue(page.headers().firstValue("content-type").orElse("").startsWith("text/html"));
            String html = page.body();
            assertTrue(html.contains("No connection settings have been set."), html);
            assertTrue(html.contains("The cache contains 1 item at 10 B."), html);
            // Values a fresh node renders: a target size of 10000, a max artifact size of 100 and
            // the READWRITE option selected.
            assertTrue(html.contains("name=\"targetCacheSize\" min=\"1\" required value=\"10000\""), html);
            assertTrue(html.contains("name=\"maxArtifactSize\" min=\"1\" required value=\"100\""), html);
            assertTrue(html.contains("<option value=\"READWRITE\" selected>"), html);
            for (String action : new String[]{"/purge", "/target-cache-size", "/max-artifact-size", "/registration", "/credentials"}) {
                assertTrue(html.contains("action=\"" + action + "\""), action);
            }
            // Counts the hidden token fields, expecting five, one for each form action checked
            // above.
            Matcher tokens = CSRF_FIELD.matcher(html);
            int forms = 0;
            while (tokens.find()) {
                forms++;
            }
            assertEquals(5, forms);

            Matcher assets = ASSET.matcher(html);
            int served = 0;
            while (assets.find()) {
                HttpResponse<String> asset = get(node, assets.group(1));
                assertEquals(200, asset.statusCode(), assets.group(1));
                assertFalse(asset.body().isEmpty(), assets.group(1));
                served++;
            }
            // Every asset link on the page must load with a non-empty body, and ten such links are
            // expected.
            assertEquals(10, served);

            ObjectMapper json = new ObjectMapper();
            // Compared as JSON trees, so the key order in the reply does not matter.
            assertEquals(json.readTree("{\"error\":false,\"message\":\"No connection settings have been set.\"}"), json.readTree(get(node, "/status").body()));
            assertTrue(get(node, "/snapshot").body().contains("\"formattedSizeSnapshot\":\"The cache contains 1 item at 10 B.\""));
        }
    }

    @Test
    void formsWithTheCsrfTokenChangeTheSettingsAndBadOrUnsignedPostsAreRefused() throws Exception {
        try (NodeFixture node = NodeFixture.start(dataDir)) {
            // The token is read once and reused for every post; the shared client sends the cookie
            // from the same page load along with it.
            String token = csrfToken(get(node, "/").body());

            assertEquals(200, post(node, "/target-cache-size", "_csrf_mitigation=" + token + "&targetCacheSize=2048").statusCode());
            assertEquals(200, post(node, "/max-artifact-size", "_csrf_mitigation=" + token + "&maxArtifactSize=50").statusCode());
            // Jackson's field order follows reflection, which the JVM does not fix: compare as trees.
            ObjectMapper json = new ObjectMapper();
            assertEquals(json.readTree("{\"targetCacheSize\":2048,\"formattedSizeSnapshot\":\"The cache is empty.\",\"maxArtifactSize\":50}"),
                json.readTree(get(node, "/snapshot").body()));
            // The change is written to the config file, not only kept in memory.
            assertTrue(Files.readString(node.dataDir.resolve("conf/config.yaml")).contains("targetSize: 2048"));

            // Refusals: zero is under the form minimum of 1, and a user row with only a username
            // fails, both with 422; a post without a token or with a wrong one gets 400.
            assertEquals(422, post(node, "/target-cache-size", "_csrf_mitigation=" + token + "&targetCacheSize=0").statusCode());
            assertEquals(422, post(node, "/credentials", "_csrf_mitigation=" + token + "&username%5B0%5D=alice").statusCode());
            assertEquals(400, post(node, "/target-cache-size", "targetCacheSize=4096").statusCode());
            assertEquals(400, post(node, "/purge", "_csrf_mitigation=not" + token).statusCode());

            // Indexed field names such as username[0] and password[0] form one user row; %5B and
            // %5D are the URL encoding of the brackets.
            assertEquals(200, post(node, "/credentials", "_csrf_mitigation=" + token + "&anonymousLevel=READ"
                + "&username%5B0%5D=alice&password%5B0%5D=pw&level%5B0%5D=READWRITE&note%5B0%5D=CI").statusCode());
            String page = get(node, "/").body();
            assertTrue(page.contains("data-field=\"username\" name=\"username[0]\" value=\"alice\""), page);
            assertTrue(page.contains("data-field=\"note\" name=\"note[0]\" value=\"CI\""), page);

            // The cache PUT authenticates as the user just added, with Basic credentials built by
            // the fixture.
            assertEquals(200, node.send(HttpRequest.newBuilder(node.uri("/cache/abc123")).PUT(HttpRequest.BodyPublishers.ofString("bytes"))
                .header("Authorization", basic("alice", "pw"))).statusCode());
            assertTrue(get(node, "/snapshot").body().contains("The cache contains 1 item"));
            // The purge form empties the cache, which shows in the snapshot text.
            assertEquals(200, post(node, "/purge", "_csrf_mitigation=" + token).statusCode());
            assertTrue(get(node, "/snapshot").body().contains("The cache is empty."));

            // Nothing answers on port 1: the node keeps the settings and the status tells of the failure.
            assertEquals(200, post(node, "/registration", "_csrf_mitigation=" + token + "&controllerAddress=" + enc("http://localhost:1/")
                + "&address=" + enc("http://localhost:5071/") + "&key=node1&secret=s3cret").statusCode());
            // The saved key shows on the page at once, while the failed connection shows only
            // later in /status, hence waitFor.
            assertTrue(get(node, "/").body().contains("name=\"key\" required value=\"node1\""));
            waitFor(() -> get(node, "/status").body().contains("A connection could not be made to the specified server."));
        }
    }

    @Test
    void uiAccessPutsTheUiBehindBasicAuth() throws Exception {
        // Each string is one YAML line: a uiAccess block with a username and a password, written
        // before the node starts.
        NodeFixture.writeConfig(dataDir, "version: 1", "uiAccess:", "  username: \"admin\"", "  password: \"ui-pass\"");
        try (NodeFixture node = NodeFixture.start(dataDir)) {
            HttpResponse<String> challenge = get(node, "/");
            assertEquals(401, challenge.statusCode());
            // Without credentials the page answers 401 with a Basic challenge naming the realm,
            // and wrong credentials also get 401.
            assertEquals("Basic realm=\"Acme Build Cache Node\"", challenge.headers().firstValue("www-authenticate").orElse(""));
            assertEquals(401, send(HttpRequest.newBuilder(node.uri("/")).header("Authorization", basic("admin", "wrong"))).statusCode());

            HttpResponse<String> page = send(HttpRequest.newBuilder(node.uri("/")).header("Authorization", basic("admin", "ui-pass")));
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("action=\"/target-cache-size\""));
            // The cache itself is not behind the UI login.
            assertEquals(200, node.put("/cache/abc123", new byte[]{1}).statusCode());
        }
    }

    private HttpResponse<String> get(NodeFixture node, String path) throws Exception {
        return send(HttpRequest.newBuilder(node.uri(path)));
    }

    private HttpResponse<String> post(NodeFixture node, String path, String form) throws Exception {
        // Form posts carry the urlencoded content type; the caller passes the body already
        // encoded.
        return send(HttpRequest.newBuilder(node.uri(path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every request goes through the one browser client, so cookies set by an earlier response
        // go out with later ones.
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the first token on the page and fails the test if the page holds none.
     */
    private static String csrfToken(String html) {
        Matcher m = CSRF_FIELD.matcher(html);
        assertTrue(m.find(), html);
        return m.group(1);
    }

    private static String enc(String value) {
        // Encodes the URL form values so that characters such as : and / reach the node as field
        // content.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
