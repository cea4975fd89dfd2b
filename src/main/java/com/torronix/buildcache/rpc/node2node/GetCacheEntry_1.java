/*
 * Describes the cache-entry fetch RPC. The request names one cache key, which must not be blank,
 * and the response type is ResponseBody rather than a class defined here.
 */
package com.torronix.buildcache.rpc.node2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.event.ResponseBody;

import javax.validation.constraints.NotBlank;

/**
 * RPC at "cache-node/node-2-node-api/get-cache-entry/v1".
 */
public final class GetCacheEntry_1 extends Node2NodeMethod<GetCacheEntry_1.Request, ResponseBody> {

    GetCacheEntry_1() {
        super("get-cache-entry/v1");
    }

    @Internal
    public static final class Request {
        @NotBlank
        public final String key;

        public Request(@JsonProperty("key") String key) {
            this.key = key;
        }
    }

}
