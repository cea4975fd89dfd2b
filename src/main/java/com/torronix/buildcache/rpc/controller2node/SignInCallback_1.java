/*
 * Describes the sign-in callback RPC: the request carries a node key and a secret, and the
 * response reports whether the node verified them, naming a failure reason when it did not. Code
 * builds responses through succeeded() and failed(), while Jackson reads them through the private
 * creator.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import ratpack.api.Nullable;

@Internal
public final class SignInCallback_1 extends ControllerEndpoint<SignInCallback_1.Request, SignInCallback_1.Response> {
    SignInCallback_1() {
        super("sign-in-callback/v1");
    }

    @Internal
    public static final class Request {

        @NotEmpty
        public final String nodeKey;

        @NotEmpty
        public final String secret;

        public Request(@JsonProperty("nodeKey") String nodeKey, @JsonProperty("secret") String secret) {
            this.nodeKey = nodeKey;
            this.secret = secret;
        }
    }

    @Internal
    public static final class Response {

        @NotNull
        public final boolean verified;

        @Nullable
        public final Failure failure;

        @JsonCreator
        private Response(@JsonProperty("verified") boolean verified, @JsonProperty("failure") Failure failure) {
            this.verified = verified;
            this.failure = failure;
        }

        /**
         * Always sets verified to false and stores the given reason; succeeded() is the only way
         * to get verified true, and it leaves failure null.
         */
        public static Response failed(Failure failure) {
            return new Response(false, failure);
        }

        public static Response succeeded() {
            return new Response(true, null);
        }

        @Internal
        public enum Failure {
            SECRET_REJECTED_BY_NODE,
            KEY_REJECTED_BY_NODE
        }

        @Override
        public String toString() {
            // Prints OK when verified, otherwise the failure; for example
            // failed(KEY_REJECTED_BY_NODE) prints SignInCallback_1.Response(KEY_REJECTED_BY_NODE).
            return "SignInCallback_1.Response(" + (verified ? "OK" : failure) + ")";
        }
    }
}
