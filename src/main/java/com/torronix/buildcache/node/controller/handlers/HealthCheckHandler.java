/*
 * Answers the controller's health check with the node's current clock time and a single
 * replication check. That check is copied field by field from the latest ParentState. The internal
 * error category is translated into the RPC's own enum.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.replication.state.ParentState;
import com.torronix.buildcache.common.replication.state.ParentStateProvider;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.HealthCheck_1;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.ratpack.util.UnknownEnumValueException;

import java.time.Clock;
import java.util.Collections;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class HealthCheckHandler extends ControllerEndpoint<HealthCheck_1.Request, HealthCheck_1.Response> {

    private final Clock clock;
    private final ParentStateProvider replicationMonitor;

    @Inject
    HealthCheckHandler(Clock clock, ParentStateProvider replicationMonitor) {
        super(ControllerApi.healthCheck);
        this.clock = clock;
        this.replicationMonitor = replicationMonitor;
    }

    @Override
    public Promise<HealthCheck_1.Response> handle(
        Context ctx,
        HealthCheck_1.Request request,
        RpcSessionToken sessionToken
    ) {
        // Promise.sync defers the work until the promise is run, so the timestamp and the
        // replication state are read at that point. The checks list always holds exactly one
        // element.
        return Promise.sync(
            () -> new HealthCheck_1.Response(
                clock.instant(),
                Collections.singletonList(replicationCheck())
            )
        );
    }

    private HealthCheck_1.Response.ReplicationCheck_1 replicationCheck() {
        // The state is fetched once, so every field in the check comes from the same snapshot
        // rather than from separate reads that could change in between.
        ParentState healthReport = replicationMonitor.get();
        return new HealthCheck_1.Response.ReplicationCheck_1(
            healthReport.parentKey,
            healthReport.parentSetAt,
            healthReport.hasSession,
            healthReport.preemptiveUnsupported,
            healthReport.inSyncAt,
            healthReport.errorSince,
            healthReport.signInFailure,
            toErrorType(healthReport.lastErrorType)
        );
    }

    /**
     * A null category, meaning no error is recorded, maps to null. Each known constant maps to the
     * RPC constant with the same name. An unmapped constant throws, so a new ParentState.ErrorType
     * has to be added to this switch.
     */
    private static HealthCheck_1.Response.ReplicationCheck_1.ErrorType toErrorType(ParentState.ErrorType errorType) {
        if (errorType == null) {
            return null;
        }
        switch (errorType) {
            case RPC:
                return HealthCheck_1.Response.ReplicationCheck_1.ErrorType.RPC;
            case NETWORK:
                return HealthCheck_1.Response.ReplicationCheck_1.ErrorType.NETWORK;
            case OTHER:
                return HealthCheck_1.Response.ReplicationCheck_1.ErrorType.OTHER;
            default:
                throw new UnknownEnumValueException(errorType);
        }
    }
}
