/*
 * Pairs a store entry's metadata with a stream of its bytes. sendTo writes both as an HTTP
 * response: cache headers, a Content-Length taken from the entry size, no compression, then the
 * streamed body.
 */
package com.torronix.buildcache.core.store.model;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaderNames;

import org.reactivestreams.Publisher;

import ratpack.http.Response;

import com.torronix.ratpack.http.CacheHeaders;

public interface EntryHandle {

    StoreEntry getEntry();

    Publisher<ByteBuf> getContent();

    default void sendTo(Response response) throws Exception {
        CacheHeaders.apply(response.getHeaders());
        response.getHeaders().add(HttpHeaderNames.CONTENT_LENGTH, getEntry().size);
        // Compressing would change the body's length, so it would no longer match the
        // Content-Length set above.
        response.noCompress();  // Explicitly opt out of compression.
        response.sendStream(getContent());
    }

}
