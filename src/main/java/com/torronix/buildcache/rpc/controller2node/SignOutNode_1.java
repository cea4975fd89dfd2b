/*
 * Describes the sign-out-node RPC, whose request names the node by key and whose response is
 * empty.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.NotBlank;

@Internal
public final class SignOutNode_1 extends ControllerEndpoint<SignOutNode_1.Request, SignOutNode_1.Response> {
    SignOutNode_1() {
        super("sign-out-node/v1");
    }

    @Internal
    public static class Request {
        @NotBlank
        public final String key;

        @JsonCreator
        public Request(@JsonProperty("key") String key) {
            this.key = key;
        }
    }

    @Internal
    public static class Response {

    }
}
