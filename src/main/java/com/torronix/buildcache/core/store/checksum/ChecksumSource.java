package com.torronix.buildcache.core.store.checksum;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;

/**
 * Applies a function on the source and returns a tuple with the source's checksum and the result.
 */
public interface ChecksumSource {

    <T> Promise<ChecksumResult<T>> apply(Function<? super Publisher<? extends ByteBuf>, ? extends Promise<T>> function);

}
