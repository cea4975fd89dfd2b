/*
 * Answers the V1 catalog request with every cache key in the local store plus the listing's
 * checksum. If the caller already holds that checksum, it gets a not-modified reply instead.
 */
package com.torronix.buildcache.common.replication;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.rpc.node2node.GetCacheCatalog_1;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;

import javax.annotation.Nullable;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class GetCacheCatalogHandler extends Node2NodeHandler<GetCacheCatalog_1.Request, GetCacheCatalog_1.Response> {
    private final BuildCacheStore buildCacheStore;

    @Inject
    GetCacheCatalogHandler(BuildCacheStore buildCacheStore) {
        super(Node2NodeEndpoints.CACHE_CATALOG_V1);
        this.buildCacheStore = buildCacheStore;
    }

    @Override
    public Promise<GetCacheCatalog_1.Response> handle(Context ctx, GetCacheCatalog_1.Request request, @Nullable SessionToken sessionToken) {
        return buildCacheStore.getSnapshot().map(listing -> {
            // A caller that sends the checksum from its last reply gets not-modified if the store
            // is unchanged. A different or null checksum gets the full key list.
            if (listing.checksum.equals(request.checksum)) {
                return GetCacheCatalog_1.Response.ofNotModified();
            }
            // Lists.transform gives a lazy view of the entries' key strings, not a copy.
            return GetCacheCatalog_1.Response.of(Lists.transform(listing.entries, e -> e.key.value), listing.checksum);
        });
    }
}
