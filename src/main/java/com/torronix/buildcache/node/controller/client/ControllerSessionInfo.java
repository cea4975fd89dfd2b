/*
 * Exposes an established controller session: the token used for calls and the instant attached to
 * it.
 */
package com.torronix.buildcache.node.controller.client;

import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import java.time.Instant;

public interface ControllerSessionInfo {

    RpcSessionToken getSessionToken();

    Instant getTimestamp();
}
