/*
 * Runs a node fixture registered against an in-process hub and checks the node's controller side
 * end to end. Each test opens the hub first and the node second in one try-with-resources, so the
 * node is closed before the hub. The hub prints its log into the hubOut buffer, which the tests
 * read to see sign-ins, check-ins and cache events. Node state is seen through its HTTP endpoints,
 * controller calls and the config file it writes under the temporary directory.
 */
package com.torronix.buildcache.node.controller;

import static com.torronix.buildcache.node.NodeFixture.hubHasEvent;
import static com.torronix.buildcache.node.NodeFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import acmehub.AcmeHubStandIn;
import com.google.common.collect.ImmutableMap;
import com.torronix.buildcache.node.NodeFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's controller jobs against the Acme Hub stand-in: sign-in and check-in, cache events, controller commands.
 */
class ControllerJobsTest {

    /**
     * Collects everything the hub prints; JUnit builds a new test instance per test method by
     * default, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream hubOut = new ByteArrayOutputStream();

    @Test
    void signsInChecksInAndSendsCacheEvents(@TempDir Path dir) throws Exception {
        try (AcmeHubStandIn hub = hub(); NodeFixture node = registeredNode(dir, hub, "secret1")) {
            // Sign-in runs in the background, so the test polls the status text instead of reading
            // it once.
            waitFor(() -> node.get("/status").body().contains("Connected."));
            assertTrue(hubOut().contains("check-in from node1"));

            assertEquals(200, node.put("/cache/abc123", "hello".getBytes(StandardCharsets.UTF_8)).statusCode());
            assertEquals(200, node.get("/cache/abc123").statusCode());
            // Events reach the hub after the requests have returned, hence waitFor; the PUT must
            // be logged as a store event and the GET as a hit event, both for key abc123.
            waitFor(() -> hubHasEvent(hubOut, "node1", "StoreEvent_1", "abc123") && hubHasEvent(hubOut, "node1", "HitEvent_1", "abc123"));
        }
    }

    @Test
    void obeysControllerCommands(@TempDir Path dir) throws Exception {
        try (AcmeHubStandIn hub = hub(); NodeFixture node = registeredNode(dir, hub, "secret1")) {
            waitFor(() -> node.get("/status").body().contains("Connected."));

            // The reply is checked as raw JSON text, and the first check in it must carry the
            // ReplicationCheck_1 type tag.
            assertTrue(node.controllerCall("health-check/v1", "{}").contains("\"checks\":[{\"@type\":\"ReplicationCheck_1\""));

            node.put("/cache/abc123", "hello".getBytes(StandardCharsets.UTF_8));
            // One PUT makes one item; after the purge the snapshot counts zero and the key answers
            // 404.
            assertTrue(node.controllerCall("state-snapshot/v4", "{}").contains("\"sizeNumItems\":1"));
            node.controllerCall("initiate-purge/v1", "{}");
            assertTrue(node.controllerCall("state-snapshot/v4", "{}").contains("\"sizeNumItems\":0"));
            assertEquals(404, node.get("/cache/abc123").statusCode());

            // set-settings must change the live state, seen in the snapshot, and also be written
            // back into conf/config.yaml under the data directory.
            node.controllerCall("set-settings/v2", "{\"targetCacheSize\":2048,\"maxArtifactSize\":null,\"accessControl\":"
                + "{\"anonymousLevel\":\"READ\",\"users\":[{\"username\":\"alice\",\"password\":\"pw1\",\"level\":\"READ_WRITE\",\"note\":null}]}}");
            String snapshot = node.controllerCall("state-snapshot/v4", "{}");
            assertTrue(snapshot.contains("\"settingTargetCacheSize\":2048"), snapshot);
            assertTrue(snapshot.contains("\"username\":\"alice\""), snapshot);
            String config = Files.readString(dir.resolve("conf/config.yaml"));
            assertTrue(config.contains("targetSize: 2048") && config.contains("alice"), config);

            // A repeated name is refused as it was sent, not read as a message template.
            String user = "{\"username\":\"{javax.validation.constraints.NotNull.message}\",\"password\":\"pw\",\"level\":\"READ\",\"note\":null}";
            // controllerCall reports a refused call by throwing AssertionError, whose message
            // carries the node's reply text checked below.
            AssertionError refused = assertThrows(AssertionError.class, () -> node.controllerCall("set-settings/v2",
                "{\"targetCacheSize\":2048,\"maxArtifactSize\":null,\"accessControl\":{\"anonymousLevel\":\"READ\",\"users\":[" + user + "," + user + "]}}"));
            assertTrue(refused.getMessage().contains("Duplicate usernames: [{javax.validation.constraints.NotNull.message}]"), refused.getMessage());
        }
    }

    @Test
    void refusesWrongSecret(@TempDir Path dir) throws Exception {
        try (AcmeHubStandIn hub = hub(); NodeFixture node = registeredNode(dir, hub, "wrong")) {
            // A wrong secret shows up in two places: the node's status text and a refusal with
            // reason INCORRECT_SECRET in the hub's log.
            waitFor(() -> node.get("/status").body().contains("The provided secret is incorrect."));
            assertTrue(hubOut().contains("sign-in of node1 refused: INCORRECT_SECRET"));
        }
    }

    private AcmeHubStandIn hub() throws Exception {
        // Port 0 lets the hub take a free port, read back through address(); the map registers
        // node1 with the secret the passing tests send. The PrintStream flushes on each println,
        // so printed lines are in hubOut when a test reads it.
        return new AcmeHubStandIn(0, ImmutableMap.of("node1", "secret1"), 99, new PrintStream(hubOut, true, "UTF-8"));
    }

    private String hubOut() {
        // Decodes the whole buffer on each call, so a check sees everything printed so far.
        return hubOut.toString(StandardCharsets.UTF_8);
    }

    private static NodeFixture registeredNode(Path dir, AcmeHubStandIn hub, String secret) throws Exception {
        // Every test registers as node1; only the secret differs between them.
        return NodeFixture.startRegistered(dir, hub.address(), "node1", secret);
    }
}
