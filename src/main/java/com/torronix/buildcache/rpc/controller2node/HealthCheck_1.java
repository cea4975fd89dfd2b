/*
 * Describes the health-check RPC: the request carries no fields, and the response reports a
 * timestamp plus a list of checks. Checks are polymorphic: Jackson writes a type name with each
 * one and uses that name on read to pick the subclass. ReplicationCheck_1 is the only registered
 * kind. It reports a node's replication state towards its parent and reuses the sign-in failure
 * enum from the node-to-node sign-in RPC.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Internal
public final class HealthCheck_1 extends ControllerEndpoint<HealthCheck_1.Request, HealthCheck_1.Response> {
    HealthCheck_1() {
        super("health-check/v1");
    }

    @Internal
    public static final class Request {

    }

    @Internal
    public static final class Response {
        public final Instant timestamp;

        /**
         * The list must be non-null and hold at least one check, so a response with an empty list
         * fails validation.
         */
        @NotEmpty
        public final List<? extends @NotNull Check> checks;

        public Response(@JsonProperty("timestamp") Instant timestamp,
                        @JsonProperty("checks") List<? extends Check> checks) {
            this.timestamp = timestamp;
            this.checks = checks;
        }

        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
        @JsonSubTypes({
            @JsonSubTypes.Type(name = "ReplicationCheck_1", value = ReplicationCheck_1.class)
        })
        public interface Check {

        }

        @Internal
        public static final class ReplicationCheck_1 implements Check {
            @Nullable
            public final String parentKey;

            @Nullable
            public final Instant parentSetAt;

            /**
             * Primitive, so it always has a value, unlike the nullable keys and timestamps around
             * it; the same holds for preemptiveUnsupported.
             */
            public final boolean hasSession;

            public final boolean preemptiveUnsupported;

            @Nullable
            public final Instant inSyncAt;

            @Nullable
            public final Instant errorSince;

            /**
             * Reuses the failure type from Node2NodeSignIn_1's response, so that enum's values
             * appear here unchanged.
             */
            @Nullable
            public final Node2NodeSignIn_1.Response.Failure signInFailure;

            @Nullable
            public final ErrorType lastErrorType;

            public ReplicationCheck_1(@JsonProperty("parentKey") String parentKey,
                                      @JsonProperty("parentSetAt") Instant parentSetAt,
                                      @JsonProperty("hasSession") boolean hasSession,
                                      @JsonProperty("preemptiveUnsupported") boolean preemptiveUnsupported,
                                      @JsonProperty("inSyncAt") Instant inSyncAt,
                                      @JsonProperty("errorSince") Instant errorSince,
                                      @JsonProperty("signInFailure") Node2NodeSignIn_1.Response.Failure signInFailure,
                                      @JsonProperty("lastErrorType") ErrorType lastErrorType) {
                this.parentKey = parentKey;
                this.parentSetAt = parentSetAt;
                this.hasSession = hasSession;
                this.preemptiveUnsupported = preemptiveUnsupported;
                this.inSyncAt = inSyncAt;
                this.errorSince = errorSince;
                this.signInFailure = signInFailure;
                this.lastErrorType = lastErrorType;
            }

            @Internal
            public enum ErrorType {
                /**
                 * Jackson writes these as their constant names, so renaming one changes the wire
                 * format.
                 */
                NETWORK, RPC, OTHER
            }
        }
    }
}
