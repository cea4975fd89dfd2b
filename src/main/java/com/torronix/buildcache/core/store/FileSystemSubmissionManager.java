/*
 * Stages an upload in a temporary file under the cache directory. withSubmission builds a
 * submission for one key and stream, hands it to a handler, and deletes the temp file when the
 * handler's promise completes. The submission's load writes the stream to disk while computing its
 * MD5, yielding content named by that checksum that can be streamed back or moved to its final
 * place. Nothing is written until load is called. The deletion tolerates a file that was never
 * created or has already been moved away.
 */
package com.torronix.buildcache.core.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.checksum.Md5Checksums;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;
import com.torronix.buildcache.core.store.model.EntryLoader.EntryContent;
import com.torronix.ratpack.ids.UniqueId;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.file.FileIo;
import ratpack.func.Function;

@Singleton
final class FileSystemSubmissionManager implements StoreSubmissionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemSubmissionManager.class);

    private final BuildCacheStoreConfig config;

    @Inject
    FileSystemSubmissionManager(BuildCacheStoreConfig config) {
        this.config = config;
    }
    
    @Override
    public <T> Promise<T> withSubmission(CacheKey key,
                                         Publisher<? extends ByteBuf> stream,
                                         Function<? super EntryLoader, ? extends Promise<T>> handler) {
        // Each submission gets its own file in the upload subdirectory, named by the key plus a
        // random id, so two uploads of the same key write to different files.
        FileStoreSubmission storeSubmission =
                new FileStoreSubmission(config.cacheDirectory.resolve("upload").resolve(key.value + "-" + UniqueId.random().getValue()),
                                        key,
                                        stream);
        // Flattening turns a handler that throws into a failed promise, so the close step still
        // runs and removes the temp file in that case too.
        return Promise.flatten(() -> handler.apply(storeSubmission))
                      .close(storeSubmission.deleteTmpFile());
    }

    private static final class FileStoreSubmission implements EntryLoader {

        private final Path tmpFile;

        private final CacheKey key;

        private final Publisher<? extends ByteBuf> stream;

        private FileStoreSubmission(Path tmpFile,
                                    CacheKey key,
                                    Publisher<? extends ByteBuf> stream) {
            this.tmpFile = tmpFile;
            this.key = key;
            this.stream = stream;
        }
        
        @Override
        public CacheKey getKey() {
            return key;
        }

        @Override
        public Promise<? extends EntryContent> load() {
            // The checksum wrapper sits between the stream and FileIo.write; the mapped result
            // carries the checksum and the value from the write, which is kept as the entry size.
            return Md5Checksums.checksumStream(stream)
                               .apply(publisher -> FileIo.write(publisher,
                                                                FileIo.open(tmpFile,
                                                                            EnumSet.of(StandardOpenOption.CREATE,
                                                                                       StandardOpenOption.TRUNCATE_EXISTING,
                                                                                       StandardOpenOption.WRITE
                                                                            )
                                                                )))
                               .map(c -> new UploadedFile(this.tmpFile, c.checksum, c.result));
        }

        private Operation deleteTmpFile() {
            // deleteIfExists keeps cleanup quiet when load was never called or writeTo has already
            // moved the file.
            return Blocking.op(() -> Files.deleteIfExists(tmpFile));
        }

        final class UploadedFile implements EntryContent {

            private final Path file;
            private final String checksum;

            private final long size;

            private UploadedFile(Path tmpFile, String checksum, long size) {
                this.file = tmpFile;
                this.checksum = checksum;
                this.size = size;
            }

            @Override
            public String getName() {
                // The entry's name is the content checksum, not the cache key.
                return checksum;
            }

            @Override
            public long getSize() {
                return size;
            }

            @Override
            public Publisher<ByteBuf> getContent() {
                // Reads the staged file in 4096-byte chunks from the pooled allocator; after
                // writeTo the file is no longer at this path.
                return FileIo.readStream(FileIo.open(file), PooledByteBufAllocator.DEFAULT, 4096);
            }

            @Override
            public Operation writeTo(Path destination) {
                return Blocking.op(() -> {
                    // Missing parent directories are created so the move into a fresh subdirectory
                    // can succeed.
                    Files.createDirectories(destination.getParent());
                    // ATOMIC_MOVE makes the entry appear at the destination whole or not at all;
                    // if the file system cannot move atomically between the upload directory and
                    // the destination, the move throws.
                    Files.move(file, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                });
            }
        }

    }

}
