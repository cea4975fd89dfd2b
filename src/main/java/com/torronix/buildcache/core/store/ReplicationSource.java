/*
 * Describes a source that may hold cache entries to replicate: contains answers synchronously, and
 * read offers an entry's bytes to a callback that turns them into a store result, giving an empty
 * optional when nothing is read.
 */
package com.torronix.buildcache.core.store;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;

public interface ReplicationSource {

    boolean contains(CacheKey cacheKey);

    Promise<StoreResultOptional> read(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader);

    /**
     * The default binding in this package: it reports every key absent and returns an empty result
     * without calling the reader.
     */
    ReplicationSource NO_OP = new ReplicationSource() {
        @Override
        public boolean contains(CacheKey cacheKey) {
            return false;
        }

        @Override
        public Promise<StoreResultOptional> read(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader) {
            return Promise.value(StoreResultOptional.empty());
        }
    };

}
