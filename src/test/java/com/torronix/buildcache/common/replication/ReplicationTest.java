/*
 * End-to-end test of replication between two nodes registered with an in-process hub, which prints
 * the events nodes report to a captured stream. The parent gets two entries, and the child is
 * pointed at it without preemptive copying. A GET on the child must then copy abc123 and produce
 * matching copy-out and copy-in events. The child is then pointed again with preemptive on, and an
 * entry added to the parent must reach the child without any GET, as the item count of a state
 * snapshot shows.
 */
package com.torronix.buildcache.common.replication;

import static com.torronix.buildcache.node.NodeFixture.hubHasEvent;
import static com.torronix.buildcache.node.NodeFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import acmehub.AcmeHubStandIn;
import com.google.common.collect.ImmutableMap;
import com.torronix.buildcache.node.NodeFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two nodes registered with the Acme Hub stand-in; set-node-parent/v2 makes one the child of the other.
 */
class ReplicationTest {

    /**
     * Collects everything the hub prints, including one line per node event, which hubHasEvent
     * searches.
     */
    private final ByteArrayOutputStream hubOut = new ByteArrayOutputStream();

    @Test
    void childCopiesFromParentOnGetAndPreemptivelyOnAdd(@TempDir Path dir) throws Exception {
        // Each node registers under the key and secret the hub was built with; the try closes
        // child, parent, then hub, the reverse of their creation.
        try (AcmeHubStandIn hub = new AcmeHubStandIn(0, ImmutableMap.of("parent", "secret1", "child", "secret2"), 99, new PrintStream(hubOut, true, "UTF-8"));
             NodeFixture parent = NodeFixture.startRegistered(dir.resolve("parent"), hub.address(), "parent", "secret1");
             NodeFixture child = NodeFixture.startRegistered(dir.resolve("child"), hub.address(), "child", "secret2")) {
            waitFor(() -> parent.get("/status").body().contains("Connected.") && child.get("/status").body().contains("Connected."));
            parent.put("/cache/probe1", bytes("probe"));
            parent.put("/cache/abc123", bytes("hello"));

            // The child is only given its parent once both nodes report Connected; the health
            // check then confirms the parent key and an open session.
            setParent(child, parent, false);
            waitFor(() -> {
                String health = child.controllerCall("health-check/v1", "{}");
                return health.contains("\"parentKey\":\"parent\"") && health.contains("\"hasSession\":true");
            });
            // probe1 answering shows the catalog has arrived; abc123 came with it and is copied by its first GET
            waitFor(() -> child.get("/cache/probe1").statusCode() == 200);
            HttpResponse<String> get = child.get("/cache/abc123");
            assertEquals(200, get.statusCode());
            assertEquals("hello", get.body());
            waitFor(() -> hubHasEvent(hubOut, "parent", "CopyOutEvent_1", "abc123") && hubHasEvent(hubOut, "child", "CopyInEvent_1", "abc123"));

            setParent(child, parent, true);
            parent.put("/cache/probe2", bytes("probe"));
            waitFor(() -> child.get("/cache/probe2").statusCode() == 200);
            parent.put("/cache/def456", bytes("preemptive"));
            // no GET of def456 on the child: the ADD event alone brings it (probe1, abc123, probe2, def456)
            waitFor(() -> child.controllerCall("state-snapshot/v4", "{}").contains("\"sizeNumItems\":4"));
        }
    }

    /**
     * Sends set-node-parent/v2 to the child through the hub, naming the parent by key and by its
     * base URI; preemptive is written as a bare JSON boolean.
     */
    private static void setParent(NodeFixture child, NodeFixture parent, boolean preemptive) throws Exception {
        child.controllerCall("set-node-parent/v2", "{\"parent\":{\"key\":\"parent\",\"secret\":\"secret2\",\"address\":\""
            + parent.uri("") + "\"},\"preemptive\":" + preemptive + "}");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
