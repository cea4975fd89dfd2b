/*
 * Describes version 2 of the set-settings RPC, which keeps the optional size limits of version 1
 * and replaces the credential pair with a shared AccessControl_1 value; the response is empty.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.AccessControl_1;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.groups.ConvertGroup;

@Internal
public final class SetSettings_2 extends ControllerEndpoint<SetSettings_2.Request, SetSettings_2.Response> {
    SetSettings_2() {
        super("set-settings/v2");
    }

    @Internal
    public static final class Request {
        @Min(0L)
        public final Long targetCacheSize;

        @Min(0L)
        public final Long maxArtifactSize;

        @Valid
        @ConvertGroup(to = ValidationGroupSequence.class)
        public final AccessControl_1 accessControl;

        public Request(@JsonProperty("targetCacheSize") Long targetCacheSize,
                       @JsonProperty("maxArtifactSize") Long maxArtifactSize,
                       @JsonProperty("accessControl") AccessControl_1 accessControl
        ) {
            this.targetCacheSize = targetCacheSize;
            this.maxArtifactSize = maxArtifactSize;
            this.accessControl = accessControl;
        }
    }

    @Internal
    public static final class Response {

    }
}
