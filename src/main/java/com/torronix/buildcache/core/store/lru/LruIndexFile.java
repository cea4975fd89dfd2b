/*
 * Loads and saves the recency order of cache keys as a gzip-compressed UTF-8 text file with one
 * key per line in the given directory. Reading first deletes an older plain-name file, then parses
 * the index if it exists. Any failure is logged, the index is deleted and an empty list is
 * returned, so a corrupt file costs only the ordering. Writing goes to a uniquely named sibling
 * that is then atomically moved over the index, so readers see either the old file or the new one.
 */
package com.torronix.buildcache.core.store.lru;

import com.google.common.base.Charsets;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.ratpack.ids.UniqueId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;

public final class LruIndexFile {
    private static final String INDEX_FILE_NAME = "index.v1.bin";
    private static final Duration WARN_THRESHOLD = Duration.ofSeconds(1);
    private static final Logger LOG = LoggerFactory.getLogger(LruIndexFile.class);
    private static final String LEGACY_FILE_NAME = "lru.txt";
    private final Path indexFile;
    private final Path dir;

    public LruIndexFile(Path dir) {
        this.dir = dir;
        this.indexFile = dir.resolve(INDEX_FILE_NAME);
    }

    public Promise<List<CacheKey>> readLru() {
        return deleteLegacyFile().flatMap(
            Blocking.get(() ->
                Files.exists(indexFile)
                    ? readLines(indexFile, Charsets.UTF_8)
                    : Collections.<CacheKey>emptyList()
            )
        ).mapError(error -> {
            LOG.error("Failed to read LRU from disk, removing file", error);
            Files.deleteIfExists(indexFile);
            return Collections.emptyList();
        });
    }

    public Operation writeLru(List<CacheKey> keys) {
        // The random suffix keeps concurrent writes from sharing a temp file, and as a sibling it
        // sits in the same directory as the target of the atomic move.
        Path tmpLruTableFile = indexFile.resolveSibling(INDEX_FILE_NAME + "." + UniqueId.random().getValue());
        return Blocking.op(() -> {
            writeLines(tmpLruTableFile, keys, Charsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            Files.move(tmpLruTableFile, indexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }).promise().time(duration -> {
            // Writes taking one second or more are logged with the key count.
            if (duration.compareTo(WARN_THRESHOLD) >= 0) {
                LOG.warn("Took " + duration.toMillis() + "ms to write " + keys.size() + " to disk");
            }
        }).operation();
    }

    private Operation deleteLegacyFile() {
        return Blocking.op(() -> Files.deleteIfExists(
            dir.resolve(LEGACY_FILE_NAME)
        ));
    }

    private void writeLines(Path path, Iterable<CacheKey> lines, Charset cs, OpenOption... options) throws IOException {
        // Closing the writer also finishes the gzip stream. Each key is followed by the platform
        // line separator.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(path, options)), cs))) {
            for (CacheKey line : lines) {
                writer.append(line.value);
                writer.newLine();
            }
        }
    }

    private List<CacheKey> readLines(Path path, Charset cs) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(path)), cs))) {
            List<CacheKey> result = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line becomes one key. readLine accepts any line terminator, so files
                // written with another platform's separator still parse.
                result.add(CacheKey.intern(line));
            }
            return result;
        }
    }
}
