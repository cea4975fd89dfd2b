/*
 * Keeps cache entries as individual files, one per key, inside two-character bucket directories
 * under the artifacts directory. listAll initializes the store: it checks that the store, upload
 * and artifacts directories are writable, empties the upload directory, and moves old top-level
 * artifact files into the new layout. It then lists the stored files and sorts them by their
 * position in the LRU index. storeFile writes one entry and returns a handle, deleteEntry removes
 * a handle's file, and writeIndex persists a key order back to the LRU index.
 */
package com.torronix.buildcache.core.store.filestore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.BackingStore;
import com.torronix.buildcache.core.store.BuildCacheStoreConfig;
import com.torronix.buildcache.core.store.lru.LruIndexFile;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.ratpack.ids.UniqueId;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.util.ParallelBatch;
import ratpack.exec.util.SerialBatch;
import ratpack.func.BiAction;
import ratpack.util.Exceptions;

/**
 * A simple file backed "store" that stores a bunch of bytes for a key.
 * <p>
 * It does not provide any concurrency control.
 * <p>
 * On startup, artifacts in the v1 layout are moved into the artifacts directory,
 * and the stored files are ordered according to the LRU index.
 */
@Singleton
public final class FileStore implements BackingStore<FileStoreEntryReadHandle> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileStore.class);

    @VisibleForTesting
    final Path storeDir;

    @VisibleForTesting
    final Path uploadDir;

    /**
     * Points to a directory that contains a sub-directory structure with all the artifact files in it.
     * See {@link ArtifactFile#pathFor(Path, CacheKey)}.
     */
    @VisibleForTesting
    final Path artifactsDir;

    /**
     * Reads and writes the persisted key order that is used to sort entries on startup.
     */
    private final LruIndexFile lruIndexFile;

    @Inject
    public FileStore(BuildCacheStoreConfig config) {
        this(config.cacheDirectory);
    }

    public FileStore(Path storeDir) {
        this.storeDir = storeDir.toAbsolutePath();
        this.uploadDir = storeDir.resolve("upload");
        this.artifactsDir = storeDir.resolve("artifacts-v2");
        this.lruIndexFile = new LruIndexFile(storeDir);
    }

    private static FileStoreEntryReadHandle createHandle(CacheKey key, Path path, Long size) {
        return new FileStoreEntryReadHandle(path, createEntry(key, size));
    }

    private static StoreEntry createEntry(CacheKey key, Long size) {
        return new StoreEntry(key, size);
    }

    /**
     * Creates the directory if it is missing, then proves it writable by creating and deleting a
     * randomly named file; any failure becomes an IllegalStateException naming the role, such as
     * store or upload.
     */
    private static void ensureWritable(Path dir, String name) throws Exception {
        if (!Files.isDirectory(dir)) {
            if (Files.exists(dir)) {
                throw new IllegalStateException("Cannot use " + dir + " as " + name + " dir as it exists but is not a directory");
            }
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to create " + name + " dir at " + dir, e);
            }
        }

        Path testFile = dir.resolve(UniqueId.random().getValue());
        // Draws new random names until one is unused, so the probe never touches an existing file.
        while (Files.exists(testFile)) {
            testFile = dir.resolve(UniqueId.random().getValue());
        }
        try {
            Files.createFile(testFile);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create test file for writability in " + name + " dir " + dir, e);
        } finally {
            // Runs whether or not creation succeeded, so no probe file is left behind.
            Files.deleteIfExists(testFile);
        }
    }

    /**
     * Deletes all files and directories rooted at given path, except the start directory itself.
     * It will not recurse symlink targets, just deletes symlinks.
     *
     * @param start directory or file to start at
     * @throws IOException if an I/O error occurs
     */
    private static void deleteRecursively(Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            // Logs and continues on failure, so one undeletable file does not stop the rest of the
            // walk.
            private FileVisitResult deleteQuietly(Path file) {
                try {
                    Files.delete(file);
                } catch (IOException ignore) {
                    LOGGER.warn("failed to delete " + file.toAbsolutePath());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                return deleteQuietly(file);
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Directories are deleted only after their contents have been visited; the start
                // directory is kept, so the upload dir still exists afterwards.
                return dir.equals(start) ? FileVisitResult.CONTINUE : deleteQuietly(dir);
            }
        });
    }

    @Override
    public Promise<List<FileStoreEntryReadHandle>> listAll() {
        // The writability checks and upload cleanup run on a blocking thread before migration, and
        // migration finishes before the index is loaded, so the listing sees migrated files.
        return Blocking.op(() -> {
            ensureWritable(storeDir, "store");
            ensureWritable(uploadDir, "upload");
            ensureWritable(artifactsDir, "artifacts");
            deleteRecursively(uploadDir); // remove temp upload dir before we initialize store
        }).next(migrateV1Artifacts())
            .flatMap(loadLruIndex())
            .timeResult((result, duration) -> {
                // Only a successful initialization is logged, with its item count; failures pass
                // on to the caller.
                if (result.isSuccess()) {
                    LOGGER.info("Store backing initialized {} items in {}", result.getValue().size(), duration);
                }
            });
    }

    @Override
    public Promise<FileStoreEntryReadHandle> storeFile(final CacheKey cacheKey, final EntryLoader.EntryContent reader) {
        // The size recorded for the entry comes from the reader, not from the written file.
        return storeFile(reader, ArtifactFile.create(artifactsDir, cacheKey, reader.getSize()));
    }

    private Promise<FileStoreEntryReadHandle> storeFile(EntryLoader.EntryContent reader, ArtifactFile file) {
        return reader.writeTo(file.file)
            .map(() -> createHandle(file.key, file.file, file.size))
            .onError(e -> {
                LOGGER.error("error storing " + file.key.value, e);
                // The partly written file is removed on a blocking thread, and the original
                // failure is rethrown only after the delete has finished.
                Blocking.op(() -> Files.deleteIfExists(file.file)).then(() -> {
                    throw Exceptions.toException(e);
                });
            });
    }

    @Override
    public Operation deleteEntry(FileStoreEntryReadHandle handle) {
        // Missing files are ignored, so deleting an entry twice does not fail.
        return Blocking.op(() -> Files.deleteIfExists(handle.file));
    }

    @Override
    public Operation writeIndex(List<CacheKey> keys) {
        return lruIndexFile.writeLru(keys);
    }

    private Promise<List<FileStoreEntryReadHandle>> loadLruIndex() {
        // Flatten defers reading the index until the promise is subscribed.
        return Promise.flatten(() -> lruIndexFile
            .readLru()
            .map(lru -> {
                // calculate order of artifacts in the lru file and turn it into map
                IdentityHashMap<CacheKey, Integer> order = new IdentityHashMap<>();
                // nextIndex is read before next, so each key maps to its own zero-based position;
                // a key listed twice keeps its later position.
                ListIterator<CacheKey> i = lru.listIterator();
                while (i.hasNext()) {
                    int nextIndex = i.nextIndex();
                    CacheKey cacheKey = i.next();
                    // The map compares keys by reference, so a listed file finds its position only
                    // when both sides hold the same CacheKey instance, which CacheKey.intern in
                    // ArtifactFile.fromFile supplies for listed files.
                    order.put(cacheKey, nextIndex);
                }
                return order;
            }).time(duration -> LOGGER.info("Reading LRU index took {}", duration))
            .right(
                ArtifactFile.listArtifacts(artifactsDir)
                    .time(duration -> LOGGER.info("Listing store files took {}", duration))
                    .fork()
            )
            .map(pair -> {
                // sort the listed artifacts by their position in the lru file
                Map<CacheKey, Integer> lruOrder = pair.left;
                // The artifact listing was forked, so it ran alongside the index read, and both
                // arrive here as one pair.
                List<FileStoreEntryReadHandle> files = pair.right;
                // Keys absent from the index sort last at Integer.MAX_VALUE, and the stable sort
                // keeps their scan order; for index [b, a] and files [a, c, b] the positions are
                // 1, MAX, 0, giving [b, a, c].
                Collections.sort(files, Ordering.natural().onResultOf(handle -> lruOrder.getOrDefault(handle.getEntry().key, Integer.MAX_VALUE)));
                return files;
            })
        );
    }

    private Operation migrateV1Artifacts() {
        // Files are moved fifty at a time: each batch runs in parallel and the batches run one
        // after another, so 120 files become batches of 50, 50 and 20.
        final int batchSize = 50;
        return Blocking.get(() -> {
            // Only the top level of the store directory is listed, and try-with-resources closes
            // the stream.
            try (Stream<Path> files = Files.list(storeDir)) {
                return files.collect(Collectors.toList());
            }
        }).map(candidateFiles -> FluentIterable.from(candidateFiles)
                .filter(p -> p.getFileName().toString().startsWith("artifact-"))
                .toList())
            .nextOp(artifactFiles -> {
                // The prefix match excludes the artifacts-v2 directory, whose ninth character is s
                // rather than a dash; with no matches, migration is a no-op.
                if (!artifactFiles.isEmpty()) {
                    AtomicLong counter = new AtomicLong();
                    LOGGER.info("v1 store migration starting - " + artifactFiles.size() + " artifacts to migrate");
                    return SerialBatch.of(Iterables.transform(
                        Lists.partition(artifactFiles, batchSize), batch ->
                        ParallelBatch.of(Iterables.transform(batch, p -> {
                            String keyString = p.getFileName().toString().substring("artifact-".length());
                            // Names whose remainder is not a valid key are deleted instead of
                            // moved.
                            return CacheKey.tryOf(keyString)
                                .map(validatedKey -> migrateArtifact(validatedKey, p))
                                .orElse(Blocking.op(() -> {
                                    LOGGER.info("Cannot migrate {} with invalid key name. Removing.", keyString);
                                    Files.delete(p);
                                })).promise();
                        }))
                            .forEach((index, result) -> {
                                long num = counter.incrementAndGet();
                                // The counter spans all batches, so progress is logged after every
                                // 1000 completed files across the whole migration.
                                if (num % 1000 == 0) {
                                    LOGGER.info(num + " files migrated");
                                }
                            }).promise()
                    ))
                        .forEach(BiAction.noop())
                        .promise()
                        .time(duration -> LOGGER.info("v1 store migration complete in " + duration.toMillis() + "ms"))
                        .operation();
                } else {
                    return Operation.noop();
                }
            }).operation();
    }

    private Operation migrateArtifact(CacheKey key, Path p) {
        return Blocking.op(() -> {
            Path target = ArtifactFile.pathFor(artifactsDir, key);
            // Bucket directories are created on demand, because the target's parent may not exist
            // yet.
            Files.createDirectories(target.getParent());
            if (Files.exists(target)) {
                Files.delete(p); // already migrated - remove stale file
            } else {
                Files.move(p, target);
            }
        });
    }

}
