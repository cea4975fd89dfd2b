/*
 * Ends another node's session on the controller's instruction and replies with an empty response.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.node2node.session.SessionManager;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.SignOutNode_1;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class SignOutNodeHandler extends ControllerEndpoint<SignOutNode_1.Request, SignOutNode_1.Response> {

    private final SessionManager sessionManager;

    @Inject
    SignOutNodeHandler(SessionManager sessionManager) {
        super(ControllerApi.signOutNode);
        this.sessionManager = sessionManager;
    }

    @Override
    public Promise<SignOutNode_1.Response> handle(
        Context ctx,
        SignOutNode_1.Request request,
        RpcSessionToken sessionToken
    ) {
        // The session removed is the one named by request.key, not the controller's own session
        // passed in sessionToken.
        sessionManager.invalidate(request.key);
        return Promise.value(new SignOutNode_1.Response());
    }
}
