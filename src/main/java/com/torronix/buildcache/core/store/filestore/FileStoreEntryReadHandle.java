/*
 * Gives access to one stored file and its entry metadata, either by sending the file as an HTTP
 * response or by streaming its bytes.
 */
package com.torronix.buildcache.core.store.filestore;

import com.google.common.annotations.VisibleForTesting;
import com.torronix.buildcache.core.store.model.EntryHandle;
import com.torronix.buildcache.core.store.model.StoreEntry;
import com.torronix.ratpack.http.CacheHeaders;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.file.Path;

import org.reactivestreams.Publisher;

import ratpack.file.FileIo;
import ratpack.http.Response;

final class FileStoreEntryReadHandle implements EntryHandle {

    private final StoreEntry entry;

    @VisibleForTesting
    final Path file;

    FileStoreEntryReadHandle(Path file, StoreEntry entry) {
        this.file = file;
        this.entry = entry;
    }

    @Override
    public StoreEntry getEntry() {
        return entry;
    }

    @Override
    public void sendTo(Response response) throws Exception {
        CacheHeaders.apply(response.getHeaders());
        // Content-Length comes from the recorded entry size, and compression is turned off so that
        // the bytes sent match that declared length.
        response.getHeaders().add(HttpHeaderNames.CONTENT_LENGTH, entry.size);
        response.noCompress();
        response.sendFile(file);
    }

    @Override
    public Publisher<ByteBuf> getContent() {
        // Each call opens the file again and streams it in pooled 4096-byte buffers, which the
        // subscriber must release.
        return FileIo.readStream(
            FileIo.open(file),
            PooledByteBufAllocator.DEFAULT,
            4096
        );
    }

    @Override
    public String toString() {
        return "FileStoreEntryReadHandle{" +
            "entry=" + entry +
            ", file=" + file +
            '}';
    }

}
