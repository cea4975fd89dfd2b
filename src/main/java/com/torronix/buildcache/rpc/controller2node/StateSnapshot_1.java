/*
 * Describes version 1 of the state-snapshot RPC, which takes an empty request and returns cache
 * size figures, the current size settings and the two credential usernames.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.Length;

@Internal
public final class StateSnapshot_1 extends ControllerEndpoint<StateSnapshot_1.Request, StateSnapshot_1.Response> {
    StateSnapshot_1() {
        super("state-snapshot/v1");
    }

    @Internal
    public static final class Request {

    }

    @Internal
    public static final class Response {
        @Min(0L)
        public final long sizeNumItems;

        @Min(0L)
        public final long sizeBytes;

        @Min(0L)
        public final long settingTargetCacheSize;

        @Min(0L)
        public final long settingMaxArtifactSize;

        @Length(min = 1)
        public final String settingCredentialPrimaryUsername;

        @Length(min = 1)
        public final String settingCredentialAlternateUsername;

        /**
         * Each parameter maps the JSON field of the same name, so renaming one here changes the
         * wire format.
         */
        public Response(@JsonProperty("sizeNumItems") long sizeNumItems,
            @JsonProperty("sizeBytes") long sizeBytes,
            @JsonProperty("settingTargetCacheSize") long settingTargetCacheSize,
            @JsonProperty("settingMaxArtifactSize") long settingMaxArtifactSize,
            @JsonProperty("settingCredentialPrimaryUsername") String settingCredentialPrimaryUsername,
            @JsonProperty("settingCredentialAlternateUsername") String settingCredentialAlternateUsername) {

            this.sizeNumItems = sizeNumItems;
            this.sizeBytes = sizeBytes;
            this.settingTargetCacheSize = settingTargetCacheSize;
            this.settingMaxArtifactSize = settingMaxArtifactSize;
            this.settingCredentialPrimaryUsername = settingCredentialPrimaryUsername;
            this.settingCredentialAlternateUsername = settingCredentialAlternateUsername;
        }
    }
}
