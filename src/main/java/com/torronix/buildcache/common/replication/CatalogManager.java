/*
 * Answers whether a cache key is listed in a known catalog, and exposes the operation that
 * refreshes the catalog and when it last synced.
 */
package com.torronix.buildcache.common.replication;

import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.common.version.NodeVersion;

import java.time.Instant;
import java.util.Optional;

import ratpack.exec.Operation;

public interface CatalogManager {

    int V2_MIN_NODE_VERSION = 4;

    boolean contains(CacheKey cacheKey);

    Operation getSyncOperation();

    Optional<Instant> getLastSyncTime();

    /**
     * A major version of at least V2_MIN_NODE_VERSION is required, so major 3 gives false and 4 or
     * 5 gives true.
     */
    static boolean supportsV2(NodeVersion nodeVersion) {
        return nodeVersion.majorAtLeast(V2_MIN_NODE_VERSION);
    }
}
