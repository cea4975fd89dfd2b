/*
 * Checks that a PUT whose file move fails answers 500 and leaves the key free, so the same key can
 * be stored and read back once the obstacle is removed.
 */
package com.torronix.buildcache.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.buildcache.node.NodeFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a failed write leaves behind.
 */
class StoreFailureTest {

    @TempDir
    Path dir;

    @Test
    void keyCanBeStoredAgainAfterAFailedWrite() throws Exception {
        try (NodeFixture node = NodeFixture.start(dir)) {
            // A non-empty directory where the entry's file goes makes moving the upload there fail.
            Path blocker = Files.createDirectories(dir.resolve("system/cache/artifacts-v2/fa/fa1.artifact/x"));
            assertEquals(500, node.put("/cache/fa1", "first".getBytes(StandardCharsets.UTF_8)).statusCode());

            // Deletes x, then fa1.artifact itself, leaving the entry's path free for the retry.
            Files.delete(blocker);
            Files.delete(blocker.getParent());
            assertEquals(200, node.put("/cache/fa1", "second".getBytes(StandardCharsets.UTF_8)).statusCode());
            // The retry's content is served, not the failed first write.
            assertEquals("second", node.get("/cache/fa1").body());
        }
    }
}
