/*
 * Adapts SessionManager's synchronous lookup to the promise-based SessionValidator interface used
 * by the node-to-node endpoint.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.server.SessionValidator;

import java.util.Optional;

import ratpack.exec.Promise;

@Singleton
public final class SessionTokenResolver implements SessionValidator<SessionToken> {

    private final SessionManager sessionManager;

    @Inject
    SessionTokenResolver(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Promise<Optional<SessionToken>> findSession(RpcSessionToken token) {
        // The lookup runs at once against the in-memory map and is wrapped in an already completed
        // promise; an unknown or replaced token gives an empty Optional, not a failed promise.
        return Promise.value(sessionManager.findSession(token));
    }

}
