/*
 * Authenticates a node that connects to this one. It sends the node's key and secret to the
 * controller and turns the controller's verdict into the node-to-node AuthResult. Without a live
 * controller connection, it answers UNAVAILABLE at once and makes no call.
 */
package com.torronix.buildcache.node.controller;

import com.google.inject.Inject;
import com.torronix.buildcache.common.rpc.node2node.session.Authenticator;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.rpc.node2controller.AuthenticateNode2Node_1;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;

public final class NodeAuthenticator implements Authenticator {

    private static final Logger logger = LoggerFactory.getLogger(NodeAuthenticator.class);

    private final ControllerClient client;

    @Inject
    /* package */ NodeAuthenticator(ControllerClient client) {
        this.client = client;
    }

    @Override
    public Promise<AuthResult> authenticate(String nodeKey, String nodeSecret) {
        // This check comes first, so no RPC is attempted before this node is signed in with the
        // controller; the caller gets a promise that is already complete.
        if (!client.isConnected()) {
            logger.warn("Node cannot authenticate child until signed in with controller");
            return Promise.value(AuthResult.UNAVAILABLE);
        }
        // toResult runs only when the call succeeds; a failed call fails the returned promise
        // unchanged.
        return client.call(Node2ControllerEndpoints.AUTHENTICATE_NODE, new AuthenticateNode2Node_1.Request(nodeKey, nodeSecret)).map(this::toResult);
    }

    /**
     * Maps each known controller outcome one-to-one to AuthResult and logs a warning for every
     * rejection; OK is not logged.
     */
    private AuthResult toResult(AuthenticateNode2Node_1.Response resp) {
        if (resp.result == AuthenticateNode2Node_1.Response.AuthenticateResult.OK) {
            return AuthResult.OK;
        } else if (resp.result == AuthenticateNode2Node_1.Response.AuthenticateResult.INCORRECT_SECRET) {
            logger.warn("Secret rejected for node to node sign-in");
            return AuthResult.INCORRECT_SECRET;
        } else if (resp.result == AuthenticateNode2Node_1.Response.AuthenticateResult.NOT_ENABLED) {
            logger.warn("Disabled node authentication rejected");
            return AuthResult.NOT_ENABLED;
        } else if (resp.result == AuthenticateNode2Node_1.Response.AuthenticateResult.UNKNOWN_NODE) {
            logger.warn("Authentication failed for unknown node");
            return AuthResult.UNKNOWN_NODE;
        } else {
            // Any other outcome, including a null result, fails the promise through map.
            throw new IllegalStateException();
        }
    }
}
