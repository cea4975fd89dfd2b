package com.torronix.buildcache.common.parent;

/**
 * Response with the cache node key.
 */
public final class NodeResponse<T> {
    /**
     * Key of the parent node whose connection served the request.
     */
    public final String nodeKey;
    public final T response;

    public NodeResponse(String nodeKey, T response) {
        this.nodeKey = nodeKey;
        this.response = response;
    }
}
