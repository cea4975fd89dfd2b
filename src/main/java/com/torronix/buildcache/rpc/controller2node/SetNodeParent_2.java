/*
 * Describes version 2 of the set-node-parent RPC, which keeps the optional parent of version 1 and
 * adds a preemptive flag; the response stays empty.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.NodeParent_1;

import javax.annotation.Nullable;
import javax.validation.Valid;

@Internal
public final class SetNodeParent_2 extends ControllerEndpoint<SetNodeParent_2.Request, SetNodeParent_2.Response> {
    SetNodeParent_2() {
        super("set-node-parent/v2");
    }

    @Internal
    public static final class Request {

        /**
         * Validated as in version 1: null passes, and a non-null parent is checked by
         * NodeParent_1's constraints.
         */
        @Nullable
        @Valid
        public final NodeParent_1 parent;

        /**
         * A primitive, so it always has a value and cannot be null, unlike parent.
         */
        public final boolean preemptive;

        @JsonCreator
        public Request(@JsonProperty("parent") NodeParent_1 parent,
                       @JsonProperty("preemptive") boolean preemptive) {
            this.parent = parent;
            this.preemptive = preemptive;
        }
    }

    @Internal
    public static final class Response {

    }
}
