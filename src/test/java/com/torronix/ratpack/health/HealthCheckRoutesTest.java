/*
 * Starts a build cache node in a temporary directory and checks its health routes under /info: the
 * plain route answers 200 with the text HEALTHY, a one-minute cache lifetime and a Last-Modified
 * header, the aggregate route answers 200, and a route naming one check answers 404.
 */
package com.torronix.ratpack.health;

import com.torronix.buildcache.node.NodeFixture;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HealthCheckRoutesTest {

    @Test
    void healthRoutesAnswerUnderInfoWithTheCacheLifetimeOfThePollingInterval(@TempDir Path dir) throws Exception {
        // Try-with-resources closes the fixture at the end of the block, even when an assertion
        // throws.
        try (NodeFixture node = NodeFixture.start(dir)) {
            HttpResponse<String> healthy = node.get("/info/healthy");
            assertEquals(200, healthy.statusCode());
            assertEquals("HEALTHY", healthy.body());
            // max-age is in seconds, so 60 lets a client reuse the answer for one minute.
            assertEquals("max-age=60", healthy.headers().firstValue("Cache-Control").orElse(null));
            assertTrue(healthy.headers().firstValue("Last-Modified").isPresent());

            assertEquals(200, node.get("/info/health").statusCode());
            // The node binds no checks, so a named one is unknown.
            assertEquals(404, node.get("/info/healthy/disk").statusCode());
        }
    }
}
