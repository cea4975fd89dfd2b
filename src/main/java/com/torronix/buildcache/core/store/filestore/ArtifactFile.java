package com.torronix.buildcache.core.store.filestore;

import com.google.common.collect.Iterables;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.ExecController;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.exec.util.ParallelBatch;
import ratpack.func.BiAction;

/**
 * A file representing a single {@link CacheKey key}.
 */
public final class ArtifactFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactFile.class);
    private static final String ARTIFACT_EXTENSION = "artifact";

    /**
     * find() accepts a match anywhere in the name, not only the whole name.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile(CacheKey.pattern.pattern() + "\\." + ARTIFACT_EXTENSION);

    public final Path file;
    public final CacheKey key;
    public final long size;

    private ArtifactFile(Path file, CacheKey key, long size) {
        this.key = key;
        this.file = file;
        this.size = size;
    }

    /**
     * The size is taken from the caller and is not read from disk.
     */
    static ArtifactFile create(Path artifactsDir, CacheKey key, long size) {
        Path file = pathFor(artifactsDir, key);
        return new ArtifactFile(file, key, size);
    }

    static Path pathFor(Path artifactsDir, CacheKey key) {
        Path bucketDir = bucketDir(artifactsDir, key);
        return bucketDir.resolve(fileName(key));
    }

    /**
     * Creates an operation that scans all {@link #ARTIFACT_EXTENSION artifact} files
     * in a directory and creates corresponding {@code FileStoreEntryReadHandle} instances.
     *
     * @param artifactsDir directory with {@link #ARTIFACT_EXTENSION artifact} files
     * @return operation that scans files in a directory
     */
    static Promise<List<FileStoreEntryReadHandle>> listArtifacts(Path artifactsDir) {
        return Promise.sync(() -> new ArtifactScanner(artifactsDir)).map(ArtifactScanner::getEntries);
    }

    /**
     * Calculate the {@link Path directory} in which the given {@link CacheKey} will be stored. First two
     * characters are usually be used for this
     *
     * @param key given {@link CacheKey}
     * @return the {@link Path directory} for the given {@link CacheKey}.
     */
    private static Path bucketDir(Path artifactsDir, CacheKey key) {
        return artifactsDir.resolve(bucketName(key));
    }

    /**
     * Calculate the base bucket name for the given {@link CacheKey}. First two
     * characters are usually be used for this, but if the {@link CacheKey} is shorter then use a zero for the
     * second character.
     *
     * @param key given {@link CacheKey}
     * @return the bucket name for the given {@link CacheKey}.
     */
    private static String bucketName(CacheKey key) {
        String keyString = key.value;
        // Keys are spread over sub-directories by prefix, e.g. "abcd" goes under "ab" and "a" goes
        // under "a0".
        String prefix = keyString.substring(0, Math.min(keyString.length(), 2)); // take at most the first two characters
        return prefix.length() == 1 // if only one character
            ? prefix + "0" // then pad out with a zero
            : prefix;
    }

    /**
     * Calculate the relative file name for a given {@link CacheKey}.
     *
     * @param key given {@link CacheKey}
     * @return the relative file name for the given {@link CacheKey}
     */
    private static String fileName(CacheKey key) {
        return key.value + "." + ARTIFACT_EXTENSION;
    }

    /**
     * Is the given {@link Path file} storing an artifact.
     *
     * @param file the {@link Path file}
     * @return {@code true} if the {@link Path file} name matches the artifact file pattern.
     */
    private static boolean isArtifactFile(Path file) {
        String fileName = file.getFileName().toString();
        return FILE_PATTERN.matcher(fileName).find();
    }

    /**
     * Create an {@link ArtifactFile} for a given {@link Path file}.
     *
     * @param file the given {@link Path file}
     * @param size the size of the artifact
     * @return an appropriate {@link ArtifactFile}.
     */
    private static ArtifactFile fromFile(Path file, long size) {
        String fileName = file.getFileName().toString();
        // The key is the text before the first dot, e.g. "abc.artifact" gives "abc". The assert
        // only runs when assertions are enabled.
        String[] parts = fileName.split("\\."); // remove the artifact extension
        assert parts[1].equals(ARTIFACT_EXTENSION);
        // Interned, so equal keys share one instance.
        return new ArtifactFile(file, CacheKey.intern(parts[0]), size);
    }

    static class ArtifactScanner {

        /**
         * A concurrent queue, because buckets are scanned in parallel and all of them add to it.
         */
        private final Queue<FileStoreEntryReadHandle> entries = new ConcurrentLinkedQueue<>();

        private ArtifactScanner(Path artifactDir) throws IOException {

            // Limits how many bucket scans run at once to the number of execution threads.
            Throttle throttle = Throttle.ofSize( // throttle blocking directory walk
                ExecController.require().getNumThreads()
            );

            Blocking.get(() -> artifactDir.toFile().listFiles()).then(dirs -> {
                // listFiles returns null when the directory is missing or unreadable, which here
                // means an empty scan.
                List<File> dirList = dirs == null ? Collections.emptyList() : Arrays.asList(dirs);
                ParallelBatch.of(Iterables.transform(dirList, dir ->
                    Operation.of(() -> {
                        File[] files = dir.listFiles();
                        if (files == null) { // not a directory
                            return;
                        }
                        for (File file : files) {
                            Path path = file.toPath();
                            if (isArtifactFile(path)) {
                                // If the size cannot be read it stays 0, and the file is then
                                // deleted like an empty one.
                                long size = 0;
                                try {
                                    size = Files.size(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Only non-empty files become entries, and zero-length artifacts
                                // are removed.
                                if (size > 0) {
                                    ArtifactFile artifactFile = fromFile(path, size);
                                    StoreEntry entry = new StoreEntry(artifactFile.key, artifactFile.size);
                                    entries.add(new FileStoreEntryReadHandle(path, entry));
                                } else {
                                    try {
                                        Files.delete(path);
                                    } catch (IOException e) {
                                        LOGGER.warn("Failed to delete zero length file {}", file, e);
                                    }
                                }
                            }
                        }
                    }).promise().throttled(throttle))
                ).forEach(BiAction.noop()).then();
            });

        }

        List<FileStoreEntryReadHandle> getEntries() {
            // Returns a mutable copy that callers may sort.
            return new ArrayList<>(entries);
        }
    }

}
