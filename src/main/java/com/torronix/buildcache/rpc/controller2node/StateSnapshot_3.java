/*
 * Describes version 3 of the state-snapshot RPC, which groups the reply into a cache snapshot, a
 * replication snapshot and the access-control settings, all required. ReplicationSnapshot.create
 * turns an Instant and a failure kind into the wire form, where the sync time travels as epoch
 * milliseconds.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.AccessControl_1;
import com.torronix.buildcache.rpc.shared.CacheSnapshot_1;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import java.time.Instant;

import javax.annotation.Nullable;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.groups.ConvertGroup;

@Internal
public final class StateSnapshot_3 extends ControllerEndpoint<StateSnapshot_3.Request, StateSnapshot_3.Response> {
    StateSnapshot_3() {
        super("state-snapshot/v3");
    }

    @Internal
    public static final class Request {

    }

    @Internal
    public static final class Response {

        @NotNull
        public final CacheSnapshot_1 cache;

        @NotNull
        public final ReplicationSnapshot replication;

        @NotNull
        @Valid
        @ConvertGroup(to = ValidationGroupSequence.class)
        public final AccessControl_1 accessControl;

        public Response(@JsonProperty("cache") CacheSnapshot_1 cache,
                        @JsonProperty("replication") ReplicationSnapshot replication,
                        @JsonProperty("accessControl") AccessControl_1 accessControl
        ) {
            this.cache = cache;
            this.replication = replication;
            this.accessControl = accessControl;
        }

        @Internal
        public static final class ReplicationSnapshot {
            @Min(0L)
            public final Long lastCatalogSyncAt;
            public final String parentKey;
            public final Failure lastFailureType;

            /**
             * Package-private, so code outside this package builds snapshots through create.
             */
            ReplicationSnapshot(@JsonProperty("lastCatalogSyncAt") Long lastCatalogSyncAt,
                                @JsonProperty("parentKey") String parentKey,
                                @JsonProperty("lastFailureType") Failure lastFailureType) {
                this.lastCatalogSyncAt = lastCatalogSyncAt;
                this.parentKey = parentKey;
                this.lastFailureType = lastFailureType;
            }

            /**
             * Converts the Instant with toEpochMilli and keeps null as null; for example
             * Instant.ofEpochSecond(2) becomes 2000L. An Instant too far out to fit in a long
             * makes toEpochMilli throw ArithmeticException.
             */
            public static ReplicationSnapshot create(@Nullable Instant catalogRefreshed,
                                                     @Nullable String parentKey,
                                                     @Nullable Failure wireError
            ) {
                return new ReplicationSnapshot(
                    (catalogRefreshed == null) ? null : Long.valueOf(catalogRefreshed.toEpochMilli()),
                    parentKey,
                    wireError
                );
            }

            @Internal
            public enum Failure {
                /**
                 * Jackson writes these as constant names, so renaming a value changes the wire
                 * format.
                 */
                NETWORK_ERROR, OTHER_ERROR
            }
        }
    }
}
