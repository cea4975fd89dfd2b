/*
 * Contract for checking a node's key and secret asynchronously. The outcome is an AuthResult,
 * which can be translated either into the node-to-controller authenticate result or into a
 * node-to-node sign-in failure. SignInHandler uses the sign-in translation only for results other
 * than OK.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.torronix.buildcache.rpc.node2controller.AuthenticateNode2Node_1;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;

import ratpack.exec.Promise;

public interface Authenticator {

    enum AuthResult {
        OK,
        UNKNOWN_NODE,
        NOT_ENABLED,
        INCORRECT_SECRET,
        UNAVAILABLE;

        /**
         * UNAVAILABLE has no matching authenticate result, so it reaches the default branch and
         * throws IllegalStateException.
         */
        public AuthenticateNode2Node_1.Response.AuthenticateResult toAuthenticateResponse() {
            switch (this) {
                case OK:
                    return AuthenticateNode2Node_1.Response.AuthenticateResult.OK;
                case INCORRECT_SECRET:
                    return AuthenticateNode2Node_1.Response.AuthenticateResult.INCORRECT_SECRET;
                case NOT_ENABLED:
                    return AuthenticateNode2Node_1.Response.AuthenticateResult.NOT_ENABLED;
                case UNKNOWN_NODE:
                    return AuthenticateNode2Node_1.Response.AuthenticateResult.UNKNOWN_NODE;
                default:
                    throw new IllegalStateException("Cannot convert " + this + " to " + AuthenticateNode2Node_1.Response.AuthenticateResult.class.getName());
            }
        }

        /**
         * OK has no failure counterpart and throws IllegalStateException, so call this only for
         * non-OK results; for example, INCORRECT_SECRET maps to the failure of the same name.
         */
        public Node2NodeSignIn_1.Response.Failure toSignInFailure() {
            switch (this) {
                case INCORRECT_SECRET:
                    return Node2NodeSignIn_1.Response.Failure.INCORRECT_SECRET;
                case NOT_ENABLED:
                    return Node2NodeSignIn_1.Response.Failure.NOT_ENABLED;
                case UNKNOWN_NODE:
                    return Node2NodeSignIn_1.Response.Failure.UNKNOWN_NODE;
                case UNAVAILABLE:
                    return Node2NodeSignIn_1.Response.Failure.UNAVAILABLE;
                default:
                    throw new IllegalStateException("Cannot convert " + this + " to " + Node2NodeSignIn_1.Response.Failure.class.getName());
            }
        }
    }

    Promise<AuthResult> authenticate(String nodeKey, String nodeSecret);

}
