/*
 * Describes version 2 of the state-snapshot RPC, which keeps the size figures and settings of
 * version 1 but replaces the two usernames with a required AccessControl_1 value.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.AccessControl_1;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.groups.ConvertGroup;

@Internal
public final class StateSnapshot_2 extends ControllerEndpoint<StateSnapshot_2.Request, StateSnapshot_2.Response> {
    StateSnapshot_2() {
        super("state-snapshot/v2");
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

        @NotNull
        @Valid
        @ConvertGroup(to = ValidationGroupSequence.class)
        public final AccessControl_1 accessControl;

        public Response(
            @JsonProperty("sizeNumItems") long sizeNumItems,
            @JsonProperty("sizeBytes") long sizeBytes,
            @JsonProperty("settingTargetCacheSize") long settingTargetCacheSize,
            @JsonProperty("settingMaxArtifactSize") long settingMaxArtifactSize,
            @JsonProperty("accessControl") AccessControl_1 accessControl) {

            this.sizeNumItems = sizeNumItems;
            this.sizeBytes = sizeBytes;
            this.settingTargetCacheSize = settingTargetCacheSize;
            this.settingMaxArtifactSize = settingMaxArtifactSize;
            this.accessControl = accessControl;
        }
    }
}
