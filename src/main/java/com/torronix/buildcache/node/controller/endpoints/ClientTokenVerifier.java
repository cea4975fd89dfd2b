/*
 * Checks an incoming RPC session token against the session that this node's controller client
 * currently holds. The endpoint registry uses it to validate sessions.
 */
package com.torronix.buildcache.node.controller.endpoints;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.server.SessionValidator;

import java.util.Optional;

import ratpack.exec.Promise;

@Singleton
public final class ClientTokenVerifier implements SessionValidator<RpcSessionToken> {

    private final ControllerClient client;

    @Inject
    public ClientTokenVerifier(ControllerClient client) {
        this.client = client;
    }

    @Override
    public Promise<Optional<RpcSessionToken>> findSession(RpcSessionToken token) {
        // Only a token matching the client's current session is accepted
        return Promise.sync(() ->
            client.findSession().map(clientToken -> {
                // Only the value fields are compared. On a match, the client's own stored token is
                // returned rather than the presented one.
                if (clientToken.value.equals(token.value)) {
                    return Optional.of(clientToken);
                } else {
                    return Optional.<RpcSessionToken>empty();
                }
            }).orElse(Optional.empty())
        );
    }
}
