/*
 * Holds the base path and one shared descriptor instance for each node-to-node RPC, so callers
 * reach them through these constants. The private constructor prevents instantiation.
 */
package com.torronix.buildcache.rpc.node2node;

public final class Node2NodeEndpoints {
    private Node2NodeEndpoints() {
    }

    public static final String BASE_PATH = "cache-node/node-2-node-api";

    public static final Node2NodeSignIn_1 SIGN_IN = new Node2NodeSignIn_1();
    public static final GetCacheCatalog_1 CACHE_CATALOG_V1 = new GetCacheCatalog_1();
    public static final GetCacheCatalog_2 CACHE_CATALOG_V2 = new GetCacheCatalog_2();
    public static final GetCacheEntry_1 CACHE_ENTRY_V1 = new GetCacheEntry_1();

}
