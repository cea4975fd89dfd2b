/*
 * Describes the bodies of the first catalog RPC, whose path the inherited descriptor joins to the
 * node-to-node base path. A request carries a checksum. The response either says the catalog is
 * unchanged and carries no keys or checksum, or it carries the full key list and its checksum. The
 * two factory methods build only those two shapes.
 */
package com.torronix.buildcache.rpc.node2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import java.util.List;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotBlank;

/**
 * RPC at "cache-node/node-2-node-api/get-cache-catalog/v1".
 */
public final class GetCacheCatalog_1 extends Node2NodeMethod<GetCacheCatalog_1.Request, GetCacheCatalog_1.Response> {

    /**
     * Package-private, so Node2NodeEndpoints holds the instance callers use.
     */
    GetCacheCatalog_1() {
        super("get-cache-catalog/v1");
    }

    @Internal
    public static final class Request {
        public final String checksum;

        public Request(@JsonProperty("checksum") String checksum) {
            this.checksum = checksum;
        }
    }

    @Internal
    public static final class Response {
        public final boolean notModified;
        public final List<@NotBlank String> keys; // not null iff !notModified
        public final String checksum; // not null iff !notModified

        Response(
            @JsonProperty("notModified") boolean notModified,
            @JsonProperty("keys") List<String> keys,
            @JsonProperty("checksum") String checksum
        ) {
            this.notModified = notModified;
            this.keys = keys;
            this.checksum = checksum;
        }

        public static Response ofNotModified() {
            return new Response(true, null, null);
        }

        public static Response of(List<String> keys, String checksum) {
            return new Response(false, keys, checksum);
        }

        /**
         * Bean Validation treats this is-prefixed method as a property and requires it to be true.
         * It passes only when keys and checksum are both null exactly when notModified is true.
         * For example, notModified=false with keys present but a null checksum fails.
         */
        @AssertTrue(message = "state is inconsistent with notModified")
        private boolean isConsistent() {
            boolean nullKeys = keys == null;
            boolean nullChecksum = checksum == null;
            return nullKeys == notModified && nullChecksum == notModified;
        }
    }

}
