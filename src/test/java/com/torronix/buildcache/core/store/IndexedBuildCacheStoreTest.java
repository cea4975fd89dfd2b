/*
 * Drives the indexed store over a FileStore in a temporary directory through Ratpack's
 * ExecHarness, which blocks until each promise completes. The first test stores, reads and evicts
 * one entry, checking sizes, statistics and that the entry's file is gone. The second stores three
 * keys, reads one and persists the index. It then loads a new store from the same directory, whose
 * oldest-first evictions must follow use order.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.filestore.FileStore;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.FetchResult;
import com.torronix.buildcache.core.store.model.StoreResult;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.stream.Streams;
import ratpack.stream.bytebuf.ByteBufStreams;
import ratpack.test.exec.ExecHarness;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The indexed store over the file store in a temporary directory.
 */
class IndexedBuildCacheStoreTest {

    /**
     * An instance field, so each test method gets its own directory and never sees the other's
     * entries or index.
     */
    @TempDir
    Path dir;

    @Test
    void storesReadsAndEvictsThroughFileStore() throws Exception {
        try (ExecHarness harness = ExecHarness.harness()) {
            BuildCacheStore store = BackingStore.indexed(new FileStore(dir));
            // Initialization is awaited before the first store; execute rethrows any failure.
            harness.execute(store.initialize());
            CacheKey key = CacheKey.of("abc123");
            byte[] bytes = "some build output".getBytes(StandardCharsets.UTF_8);

            // yield runs the promise in an execution and blocks for its result; getValueOrThrow
            // turns a failed result into an exception.
            StoreResult stored = harness.yield(e -> store.store(loader(key, bytes))).getValueOrThrow();
            assertTrue(stored.isStored());
            assertEquals(bytes.length, stored.getEntry().size);
            assertEquals(bytes.length, store.getStatistics().byteCount);

            // The content is read inside the callback that get hands the lookup result to, and
            // collected into one array.
            byte[] read = harness.yield(e -> store.get(key, r -> ByteBufStreams.toByteArray(r.getEntryHandle().getContent()))).getValueOrThrow();
            assertArrayEquals(bytes, read);

            FetchResult evicted = harness.yield(e -> store.evict(key)).getValueOrThrow();
            assertTrue(evicted.isPresent());
            assertEquals(key, evicted.getEntry().key);
            assertFalse(harness.yield(e -> store.get(key, r -> Promise.value(r.isFound()))).getValueOrThrow());
            assertEquals(0, store.getStatistics().byteCount);
            // The file sits under artifacts-v2 in a subdirectory named by the key's first two
            // characters, so abc123 maps to ab/abc123.artifact.
            assertFalse(Files.exists(dir.resolve("artifacts-v2").resolve("ab").resolve("abc123.artifact")));
        }
    }

    @Test
    void lruIndexKeepsUseOrderAcrossSaveAndLoad() throws Exception {
        List<CacheKey> keys = Arrays.asList(CacheKey.of("a1"), CacheKey.of("b1"), CacheKey.of("c1"));
        try (ExecHarness harness = ExecHarness.harness()) {
            BuildCacheStore store = BackingStore.indexed(new FileStore(dir));
            harness.execute(store.initialize());
            for (CacheKey key : keys) {
                harness.yield(e -> store.store(loader(key, key.value.getBytes(StandardCharsets.UTF_8)))).getValueOrThrow();
            }
            // Reading a1 makes it the most recently used: b1, c1, a1.
            harness.yield(e -> store.get(keys.get(0), r -> Promise.value(r.isFound()))).getValueOrThrow();
            // Writes the in-memory use order to disk so the store built below can load it.
            harness.execute(store.persistIndex());

            // A second store over the same directory starts from what was persisted, not from the
            // first store's memory.
            BuildCacheStore reloaded = BackingStore.indexed(new FileStore(dir));
            harness.execute(reloaded.initialize());
            List<String> evictionOrder = new ArrayList<>();
            // Evicting the oldest entry three times empties the store and lists keys from least to
            // most recently used.
            for (int i = 0; i < keys.size(); i++) {
                evictionOrder.add(harness.yield(e -> reloaded.evictOldest()).getValueOrThrow().getEntry().key.value);
            }
            assertEquals(Arrays.asList("b1", "c1", "a1"), evictionOrder);
        }
    }

    /**
     * Builds a loader whose content is the given bytes, published as one wrapped buffer; the name
     * is the key's value and the size is the array length.
     */
    private static EntryLoader loader(CacheKey key, byte[] bytes) {
        return new EntryLoader() {
            @Override
            public CacheKey getKey() {
                return key;
            }

            @Override
            public Promise<? extends EntryContent> load() {
                return Promise.value(new EntryContent() {
                    @Override
                    public String getName() {
                        return key.value;
                    }

                    @Override
                    public long getSize() {
                        return bytes.length;
                    }

                    @Override
                    public Publisher<ByteBuf> getContent() {
                        return Streams.publish(Collections.singletonList(Unpooled.wrappedBuffer(bytes)));
                    }
                });
            }
        };
    }
}
