/*
 * Describes how a cache entry is fetched: a loader names its key and asynchronously yields content
 * with a name, size and byte stream. writeTo saves that stream to a file, creating the parent
 * directories on a blocking thread and then writing the stream into the opened file.
 */
package com.torronix.buildcache.core.store.model;

import io.netty.buffer.ByteBuf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.reactivestreams.Publisher;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.file.FileIo;

/**
 * Loader for cache entries.
 */
public interface EntryLoader {

    CacheKey getKey();

    Promise<? extends EntryContent> load();

    interface EntryContent {

        String getName();

        long getSize();

        Publisher<ByteBuf> getContent();

        default Operation writeTo(Path dest) {
            // dest must have a parent path, because its directories are created before the file is
            // opened for writing.
            return Blocking.op(() -> Files.createDirectories(dest.getParent()))
                .flatMap(FileIo.write(
                    getContent(),
                    FileIo.open(
                        dest,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE
                    )
                ))
                .operation();
        }

    }
}
