/*
 * Describes version 1 of the set-settings RPC: the request carries optional size limits and an
 * optional pair of username-and-password credentials, and the response is empty. Validation
 * cascades from the request into Credentials and then into each Credential.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Internal
public final class SetSettings_1 extends ControllerEndpoint<SetSettings_1.Request, SetSettings_1.Response> {
    SetSettings_1() {
        super("set-settings/v1");
    }

    @Internal
    public static final class Request {
        @Min(0L)
        public final Long targetCacheSize;

        @Min(0L)
        public final Long maxArtifactSize;

        @Valid
        public final Credentials credentials;

        @Internal
        public static final class Credentials {
            @Valid
            public final Credential primary;
            @Valid
            public final Credential alternate;

            public Credentials(@JsonProperty("primary") Credential primary,
                               @JsonProperty("alternate") Credential alternate) {
                this.primary = primary;
                this.alternate = alternate;
            }
        }

        @Internal
        public static final class Credential {
            @NotNull
            @NotEmpty
            public final String username;

            @NotNull
            @NotEmpty
            public final String password;

            public Credential(@JsonProperty("username") String username,
                              @JsonProperty("password") String password) {
                this.username = username;
                this.password = password;
            }
        }

        public Request(@JsonProperty("targetCacheSize") Long targetCacheSize,
                       @JsonProperty("maxArtifactSize") Long maxArtifactSize,
                       @JsonProperty("credentials") Credentials credentials
        ) {
            this.targetCacheSize = targetCacheSize;
            this.maxArtifactSize = maxArtifactSize;
            this.credentials = credentials;
        }
    }

    @Internal
    public static final class Response {

    }
}
