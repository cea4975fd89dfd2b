/*
 * Describes version 4 of the state-snapshot RPC, which returns the cache snapshot and
 * access-control settings of version 3 without the replication snapshot.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.AccessControl_1;
import com.torronix.buildcache.rpc.shared.CacheSnapshot_1;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.groups.ConvertGroup;

@Internal
public final class StateSnapshot_4 extends ControllerEndpoint<StateSnapshot_4.Request, StateSnapshot_4.Response> {
    StateSnapshot_4() {
        super("state-snapshot/v4");
    }

    @Internal
    public static final class Request {

    }

    @Internal
    public static final class Response {

        @NotNull
        public final CacheSnapshot_1 cache;

        @NotNull
        @Valid
        @ConvertGroup(to = ValidationGroupSequence.class)
        public final AccessControl_1 accessControl;

        public Response(@JsonProperty("cache") CacheSnapshot_1 cache,
                        @JsonProperty("accessControl") AccessControl_1 accessControl
        ) {
            this.cache = cache;
            this.accessControl = accessControl;
        }

    }
}
