package com.torronix.buildcache.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.buildcache.core.store.filestore.FileStore;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;
import com.torronix.buildcache.node.NodeFixture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.stream.Streams;
import ratpack.test.exec.ExecHarness;

/**
 * What a failed write leaves behind, and what a read sees of an entry copied in from a replication source.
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

            Files.delete(blocker);
            Files.delete(blocker.getParent());
            assertEquals(200, node.put("/cache/fa1", "second".getBytes(StandardCharsets.UTF_8)).statusCode());
            assertEquals("second", node.get("/cache/fa1").body());
        }
    }

    @Test
    void entryCopiedInFromReplicationSourceIsFoundOnFirstRead() throws Exception {
        BuildCacheStore local = BackingStore.indexed(new FileStore(dir));
        ReplicationSource parent = new ReplicationSource() {
            @Override
            public boolean contains(CacheKey cacheKey) {
                return true;
            }

            @Override
            public Promise<StoreResultOptional> read(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader) {
                return Promise.flatten(() -> reader.apply(Streams.publish(Collections.singletonList(Unpooled.copiedBuffer("from parent", StandardCharsets.UTF_8))).bindExec()))
                    .map(StoreResultOptional::of);
            }
        };
        StoreSubmissionManager submissions = new FileSystemSubmissionManager(BuildCacheStoreConfig.forRootPath(dir));
        BuildCacheStore store = new ReplicatingStore(local, parent, submissions);
        try (ExecHarness harness = ExecHarness.harness()) {
            harness.execute(local.initialize());
            long found = harness.yield(e -> store.get(CacheKey.of("abc"), r -> Promise.value(r.isFound() ? r.getEntryHandle().getEntry().size : -1L))).getValueOrThrow();
            assertEquals("from parent".length(), found);
        }
    }
}
