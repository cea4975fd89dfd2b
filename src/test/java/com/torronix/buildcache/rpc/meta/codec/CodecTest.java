/*
 * Round-trips two RPC messages through Codec.DEFAULT, once as JSON text and once as Smile bytes,
 * and checks that polymorphic members come back as their concrete classes. Event descriptors are
 * tagged with @type in the JSON, and health-check entries must come back as ReplicationCheck_1
 * with their fields intact.
 */
package com.torronix.buildcache.rpc.meta.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.cacheeventdescriptor.PurgeStartEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.StoreEvent_1;
import com.torronix.buildcache.rpc.controller2node.HealthCheck_1;
import com.torronix.buildcache.rpc.node2controller.CacheEvents_1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CodecTest {

    private final Codec codec = Codec.DEFAULT;

    @Test
    void roundTripsRequestWithEventDescriptorsAndResponseWithTypedChecks() {
        // Two events with different descriptor classes, so the reader must pick the class for each
        // element.
        CacheEvents_1.Request request = new CacheEvents_1.Request(Arrays.asList(
            CacheEvents_1.Request.Event.of(1000L, 1L, new StoreEvent_1("abc", 42L, "127.0.0.1", true)),
            CacheEvents_1.Request.Event.of(1001L, 2L, new PurgeStartEvent_1())
        ));

        String json = codec.serializeToJson(request);
        // The type tag is what lets deserialization choose StoreEvent_1 among the descriptor
        // classes.
        assertTrue(json.contains("\"@type\":\"StoreEvent_1\""), json);
        CacheEvents_1.Request readRequest = codec.deserializeFromJson(TypeToken.of(CacheEvents_1.Request.class), json);

        StoreEvent_1 store = assertInstanceOf(StoreEvent_1.class, readRequest.events.get(0).descriptor);
        assertEquals("abc", store.key);
        assertEquals(42L, store.size);
        assertTrue(store.overwrite);
        assertEquals(1000L, readRequest.events.get(0).timestamp);
        assertInstanceOf(PurgeStartEvent_1.class, readRequest.events.get(1).descriptor);

        // A fixed instant with a millisecond part, so equality after the round trip shows the
        // timestamp keeps its milliseconds.
        Instant now = Instant.ofEpochMilli(1_600_000_000_123L);
        HealthCheck_1.Response response = new HealthCheck_1.Response(now, Collections.singletonList(
            new HealthCheck_1.Response.ReplicationCheck_1("parent", now, true, false, null, null, null,
                HealthCheck_1.Response.ReplicationCheck_1.ErrorType.NETWORK)
        ));
        // The Smile buffer comes from the unpooled allocator and is released in finally, so it is
        // freed even if reading throws.
        ByteBuf smile = codec.serializeToSmile(response, UnpooledByteBufAllocator.DEFAULT);
        HealthCheck_1.Response readResponse;
        try {
            readResponse = codec.deserializeFromSmile(TypeToken.of(HealthCheck_1.Response.class), smile);
        } finally {
            smile.release();
        }

        assertEquals(now, readResponse.timestamp);
        HealthCheck_1.Response.ReplicationCheck_1 check = assertInstanceOf(HealthCheck_1.Response.ReplicationCheck_1.class, readResponse.checks.get(0));
        assertEquals("parent", check.parentKey);
        assertEquals(HealthCheck_1.Response.ReplicationCheck_1.ErrorType.NETWORK, check.lastErrorType);
    }
}
