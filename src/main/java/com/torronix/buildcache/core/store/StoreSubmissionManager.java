/*
 * Scopes one upload to a handler: withSubmission turns a key and byte stream into an entry loader,
 * runs the handler with it, and returns the handler's result.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.EntryLoader;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;

public interface StoreSubmissionManager {

    <T> Promise<T> withSubmission(CacheKey key,
                                  Publisher<? extends ByteBuf> stream,
                                  Function<? super EntryLoader, ? extends Promise<T>> handler);

}
