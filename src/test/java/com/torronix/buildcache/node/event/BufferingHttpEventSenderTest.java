/*
 * Checks that draining a batch to a controller client whose every call fails still reports how
 * many events were taken, and leaves the queue empty. The client is an anonymous ControllerClient
 * with no session, whose call returns a failed Promise. The sender is built on it with an
 * HttpEventSenderConfig of nulls, a fresh metric registry and the system clock, and drainBatch
 * runs inside an ExecHarness execution.
 */
package com.torronix.buildcache.node.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.node.controller.client.ControllerClientException;
import com.torronix.buildcache.node.controller.client.ControllerConnectionStatus;
import com.torronix.buildcache.node.controller.client.ControllerSessionInfo;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.rpc.cacheeventdescriptor.InitEvent_1;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1;

import java.lang.reflect.Constructor;
import java.time.Clock;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.test.exec.ExecHarness;

/**
 * Draining the event queue to a controller client that refuses the batch.
 */
class BufferingHttpEventSenderTest {

    @Test
    void aBatchTheControllerClientRefusesStillYieldsItsSize() throws Exception {
        // The exception is built by reflection through its declared String constructor, which
        // setAccessible opens for the test.
        Constructor<ControllerClientException> refusal = ControllerClientException.class.getDeclaredConstructor(String.class);
        refusal.setAccessible(true);
        ControllerClientException refused = refusal.newInstance("Non transient error occurred");
        ControllerClient client = new ControllerClient() {
            @Override
            public Optional<RpcSessionToken> findSession() {
                return Optional.empty();
            }

            @Override
            public Optional<ControllerSessionInfo> findSessionInfo() {
                return Optional.empty();
            }

            @Override
            public Operation signIn(NodeRegistrationSettings settings) {
                return Operation.noop();
            }

            @Override
            public <REQ, RES> Promise<RES> call(RpcDescriptor<REQ, RES> descriptor, REQ request) {
                // Every RPC fails with the same exception, whatever descriptor or request is
                // passed.
                return Promise.error(refused);
            }

            @Override
            public ControllerConnectionStatus getConnectionStatus() {
                return null;
            }
        };
        BufferingHttpEventSender sender = new BufferingHttpEventSender(new HttpEventSenderConfig(null, null, null), client, new MetricRegistry(), Clock.systemUTC());
        // One event, zero in both numeric fields, carrying an InitEvent_1 descriptor.
        sender.enqueue(CacheEvents_1.Request.Event.of(0, 0, new InitEvent_1(0, 0)));

        // The draining sender schedules its next drain only once this yields.
        assertEquals(Integer.valueOf(1), ExecHarness.yieldSingle(e -> sender.drainBatch(10)).getValue());
        // With a limit of 10 and one queued event, the drain yields 1 although the send failed,
        // and the event is not put back, so the size is 0 afterwards.
        assertEquals(0, sender.size());
    }
}
