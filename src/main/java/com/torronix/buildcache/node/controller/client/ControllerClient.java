/*
 * Defines the node's client for the controller. A session token may or may not exist, and signIn
 * is the step that can establish one. Once signed in, call sends a typed request described by an
 * RpcDescriptor and yields its response asynchronously.
 */
package com.torronix.buildcache.node.controller.client;

import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import java.util.Optional;

import ratpack.api.Nullable;
import ratpack.exec.Operation;
import ratpack.exec.Promise;

public interface ControllerClient {

    Optional<RpcSessionToken> findSession();

    Optional<ControllerSessionInfo> findSessionInfo();

    /**
     * Connectivity is judged only by whether findSession returns a token, so there is no separate
     * flag to keep in sync.
     */
    default boolean isConnected() {
        return findSession().isPresent();
    }

    Operation signIn(@Nullable NodeRegistrationSettings settings);

    <REQ, RES> Promise<RES> call(RpcDescriptor<REQ, RES> descriptor, REQ request);

    ControllerConnectionStatus getConnectionStatus();
}
