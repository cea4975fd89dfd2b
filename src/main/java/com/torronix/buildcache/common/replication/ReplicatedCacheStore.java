/*
 * Serves this node's replication source from the parent. Membership comes from the catalog
 * manager's key catalog, and reads go to the entry replicator, which can still yield empty for a
 * listed key on a miss, an error or a backoff.
 */
package com.torronix.buildcache.common.replication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.ReplicationSource;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreResult;
import com.torronix.buildcache.core.store.model.StoreResultOptional;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

import ratpack.exec.Promise;
import ratpack.func.Function;

@Singleton
final class ReplicatedCacheStore implements ReplicationSource {

    private final CatalogManager catalogManager;
    private final CacheEntryReplicator replicator;

    @Inject
    ReplicatedCacheStore(CatalogManager catalogManager, CacheEntryReplicator replicator) {
        this.catalogManager = catalogManager;
        this.replicator = replicator;
    }

    @Override
    public boolean contains(CacheKey cacheKey) {
        // Answers from the last synced catalog only, without a request to the parent.
        return catalogManager.contains(cacheKey);
    }

    @Override
    public Promise<StoreResultOptional> read(CacheKey cacheKey, Function<? super Publisher<? extends ByteBuf>, ? extends Promise<StoreResult>> reader) {
        // The reader turns the fetched bytes into a StoreResult; an empty result means nothing was
        // replicated.
        return replicator.fetchEntry(cacheKey, reader);
    }
}
