/*
 * Handles node-to-node sign-in, which needs no session. Requests from nodes whose major version is
 * below the minimum are rejected first. Otherwise the key and secret are authenticated, and on OK
 * a session is created and its token returned. Every response, success or failure, carries this
 * node's own version.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.common.version.VersionHolder;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1.Request;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1.Response;
import com.torronix.buildcache.rpc.shared.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class SignInHandler extends Node2NodeHandler<Request, Response> {

    private static final Logger LOG = LoggerFactory.getLogger(SignInHandler.class);

    /**
     * Compared only with the requesting node's major version; for example, a request with major 2
     * gets UNSUPPORTED_VERSION, while 3 proceeds to authentication.
     */
    private static final int MIN_MAJOR_VERSION = 3;

    private final Authenticator authenticator;
    private final SessionManager sessionManager;
    private final NodeVersion nodeVersion;

    @Inject
    SignInHandler(Authenticator authenticator,
                  SessionManager sessionManager,
                  VersionHolder versionHolder) {
        super(Node2NodeEndpoints.SIGN_IN);
        this.authenticator = authenticator;
        this.sessionManager = sessionManager;
        this.nodeVersion = versionHolder.getVersion();
    }

    @Override
    public boolean requiresSession() {
        return false;
    }

    @Override
    public Promise<Response> handle(Context ctx, Request request, SessionToken maybeSession) {
        String nodeKey = request.key;
        String nodeSecret = request.secret;
        Version version = nodeVersion.toVersion();
        LOG.info("Node2node sign in request received from: {}", nodeKey);
        // Returns before authenticate is called, so a node below the minimum version never has its
        // secret checked.
        if (request.version.major < MIN_MAJOR_VERSION) {
            LOG.warn("Node version {} too low for node2node sign-in", request.version);
            return Promise.value(Response.ofFailure(Response.Failure.UNSUPPORTED_VERSION, version));
        }
        // Only OK creates a session. Every other result goes through toSignInFailure, which has a
        // mapping for each non-OK value, so this branch split keeps that conversion from ever
        // throwing.
        return authenticator.authenticate(nodeKey, nodeSecret)
            .flatMapIf(result -> result == Authenticator.AuthResult.OK,
                result -> sessionManager
                    .signIn(nodeKey, NodeVersion.from(request.version))
                    .map(token -> Response.ofSession(token.value, version)),
                result -> Promise.value(Response.ofFailure(result.toSignInFailure(), version)));
    }

}
