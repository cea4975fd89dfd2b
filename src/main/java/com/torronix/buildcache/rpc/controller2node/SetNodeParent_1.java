/*
 * Describes version 1 of the set-node-parent RPC, whose request carries one optional parent
 * description and whose response is empty.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.NodeParent_1;

import javax.annotation.Nullable;
import javax.validation.Valid;

@Internal
public final class SetNodeParent_1 extends ControllerEndpoint<SetNodeParent_1.Request, SetNodeParent_1.Response> {
    SetNodeParent_1() {
        super("set-node-parent/v1");
    }

    @Internal
    public static final class Request {

        /**
         * Null passes validation; a non-null parent is checked against the constraints declared in
         * NodeParent_1.
         */
        @Nullable
        @Valid
        public final NodeParent_1 parent;

        @JsonCreator
        public Request(@JsonProperty("parent") NodeParent_1 parent) {
            this.parent = parent;
        }
    }

    @Internal
    public static final class Response {

    }
}
