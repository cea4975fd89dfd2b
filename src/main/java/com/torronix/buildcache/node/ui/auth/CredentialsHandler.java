/*
 * Decides once, at service start, whether UI requests need HTTP basic authentication, then
 * forwards every request to the handler it chose. onStart reads the UI credentials from
 * NodeSettingsManager and stores either a pass-through handler or a basic password handler in
 * delegate, and handle only calls delegate. The DependsOn annotation has Ratpack start
 * NodeSettingsManager before this service, and handle needs onStart to have run first.
 */
package com.torronix.buildcache.node.ui.auth;

import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;
import com.torronix.ratpack.auth.AuthHandlerFactory;
import com.torronix.ratpack.util.Lifecycle.LifecycleListener;

import javax.inject.Inject;
import javax.inject.Singleton;

import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.handling.Handlers;
import ratpack.service.DependsOn;
import ratpack.service.StartEvent;

@Singleton
@DependsOn(NodeSettingsManager.class)
final class CredentialsHandler implements AuthHandler, LifecycleListener {

    private final AuthHandlerFactory authHandlerFactory;
    private final NodeSettingsManager settingsManager;
    /**
     * Assigned only in onStart and null until the start event fires.
     */
    private Handler delegate;

    @Inject
    CredentialsHandler(AuthHandlerFactory authHandlerFactory, NodeSettingsManager settingsManager) {
        this.authHandlerFactory = authHandlerFactory;
        this.settingsManager = settingsManager;
    }

    @Override
    public void onStart(StartEvent startEvent) {
        BuildCacheNodeUiCredentials credentials = settingsManager.getUiCredentials();
        // Without configured credentials the UI is accessible without authentication
        if (credentials.isEmpty()) {
            // Handlers.next() hands the request to the next handler in the chain unchanged.
            delegate = Handlers.next();
        } else {
            delegate = authHandlerFactory.basicPasswordHandler(BuildCacheNodeUiCredentials.REALM, credentials, AuthHandlerFactory.PasswordValidation.DISABLED);
        }
    }

    @Override
    public void handle(Context ctx) throws Exception {
        delegate.handle(ctx);
    }
}
