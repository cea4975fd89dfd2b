/*
 * Runs a node with a 1 MB target size and a short eviction interval, fills it past the target, and
 * checks that the least recently used entry is removed and that the index file exists after the
 * node stops.
 */
package com.torronix.buildcache.core.store.eviction;

import static com.torronix.buildcache.node.NodeFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.buildcache.node.NodeFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvictionServiceTest {

    @TempDir
    Path dir;

    /**
     * Target 1 MB, entries of 300 KB, eviction every 200 ms (set with --config; the default is 5 s).
     */
    @Test
    void evictsLeastRecentlyUsedUnderTargetAndSavesIndexOnStop() throws Exception {
        NodeFixture.writeConfig(dir, "version: 1", "cache:", "  targetSize: 1");
        byte[] entry = new byte[300_000];
        try (NodeFixture node = NodeFixture.start(dir, "--config", "node.evictionInterval=PT0.2S")) {
            // Three 300 KB entries, 900 KB in all, stay under the target.
            for (String key : Arrays.asList("e1", "e2", "e3")) {
                assertEquals(200, node.put("/cache/" + key, entry).statusCode());
            }
            // Reading e1 makes it the most recent, leaving e2 the least recently used.
            assertEquals(200, node.get("/cache/e1").statusCode());
            // e4 brings the total to 1.2 MB, over the target; dropping e2 alone brings it back to
            // 900 KB.
            assertEquals(200, node.put("/cache/e4", entry).statusCode());

            // Watched on disk: a GET would make e2 recently used.
            Path e2 = dir.resolve("system/cache/artifacts-v2/e2/e2.artifact");
            waitFor(() -> !Files.exists(e2));
            assertEquals(404, node.get("/cache/e2").statusCode());
            for (String key : Arrays.asList("e1", "e3", "e4")) {
                assertEquals(200, node.get("/cache/" + key).statusCode(), key);
            }
        }
        assertTrue(Files.exists(dir.resolve("system/cache/index.v1.bin")));
    }
}
