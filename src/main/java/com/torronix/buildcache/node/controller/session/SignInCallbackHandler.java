/*
 * Answers the controller's sign-in callback by checking that the secret and node key in the
 * request match the node's stored registration settings. It can be served before any session
 * exists, since requiresSession returns false. A mismatch is reported as a failed response value
 * carrying a reason code rather than as a failed promise, and a full match yields a succeeded
 * response.
 */
package com.torronix.buildcache.node.controller.session;

import com.google.inject.Inject;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.SignInCallback_1;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.handling.Context;

final class SignInCallbackHandler extends ControllerEndpoint<SignInCallback_1.Request, SignInCallback_1.Response> {

    public static final Logger LOG = LoggerFactory.getLogger(SignInCallbackHandler.class);

    private final NodeSettingsManager settingsManager;


    @Inject
    public SignInCallbackHandler(NodeSettingsManager settingsManager) {
        super(ControllerApi.signInCallback);
        this.settingsManager = settingsManager;
    }

    @Override
    public boolean requiresSession() {
        return false;
    }

    @Override
    public Promise<SignInCallback_1.Response> handle(Context ctx, SignInCallback_1.Request request, RpcSessionToken sessionToken) {
        NodeRegistrationSettings registrationSettings = settingsManager.getRegistrationSettings();
        // The secret is checked before the key, so a request with both wrong is answered with
        // SECRET_REJECTED_BY_NODE. The log line on a key mismatch names the rejected key, while
        // the one on a secret mismatch includes no request values.
        if (!registrationSettings.secret.equals(request.secret)) {
            LOG.info("Sign-in callback with bad secret");
            return Promise.value(SignInCallback_1.Response.failed(SignInCallback_1.Response.Failure.SECRET_REJECTED_BY_NODE));
        }
        if (!registrationSettings.key.equals(request.nodeKey)) {
            LOG.info("Sign-in callback with bad node-key {}", request.nodeKey);
            return Promise.value(SignInCallback_1.Response.failed(SignInCallback_1.Response.Failure.KEY_REJECTED_BY_NODE));
        }
        return Promise.value(SignInCallback_1.Response.succeeded());
    }
}
