/*
 * Keeps the node's controller session checked in. The PollingService base calls poll every
 * checkInCheckInterval. Each poll reads the session info from ControllerClient and sends a
 * CHECK_IN request once checkInInterval has passed since the last successful check-in, or since
 * the session's own timestamp for a session not yet checked in. sessionToken and lastCheckInAt
 * carry that state between polls.
 */
package com.torronix.buildcache.node.controller.session;

import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.node2controller.CheckIn_1;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;
import com.torronix.ratpack.util.Lifecycle.PollingService;

import java.time.Clock;
import java.time.Instant;

import ratpack.exec.ExecController;
import ratpack.service.DependsOn;

/**
 * Periodically checks-in the session with the controller when the node is connected and signed-in.
 */
@DependsOn(ControllerClient.class)
@Singleton
final class CheckInService extends PollingService {

    private final ControllerSessionConfig config;
    private final ControllerClient controllerClient;
    private final Clock clock;

    private RpcSessionToken sessionToken;
    private Instant lastCheckInAt;

    @Inject
    CheckInService(ExecController execController, ControllerSessionConfig config, ControllerClient controllerClient, Clock clock) {
        super(execController, config.checkInCheckInterval);
        this.config = config;
        this.controllerClient = controllerClient;
        this.clock = clock;
    }

    @Override
    protected void poll() throws Exception {
        controllerClient.findSessionInfo().ifPresent(s -> {
            // A token other than the one saved after the last check-in marks a new session, so its
            // timing restarts from the session timestamp.
            if (!s.getSessionToken().equals(sessionToken)) {
                lastCheckInAt = null;
            }
            Instant referenceInstant = MoreObjects.firstNonNull(lastCheckInAt, s.getTimestamp());
            // With the 15-minute default and a reference time T, the first poll after T+15m checks
            // in. A failed call never reaches the then block, so lastCheckInAt stays as it was and
            // a later poll tries again.
            if (isCheckInDue(referenceInstant)) {
                controllerClient.call(Node2ControllerEndpoints.CHECK_IN, new CheckIn_1.Request()).then(res -> {
                    lastCheckInAt = clock.instant();
                    controllerClient.findSession().ifPresent(t -> sessionToken = t);
                });
            }
        });
    }

    private boolean isCheckInDue(Instant lastCheckinAt) {
        return clock.instant().isAfter(lastCheckinAt.plus(this.config.checkInInterval));
    }

}
