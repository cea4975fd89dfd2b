/*
 * Guards the secure Internal Info routes. At construction it picks an auth delegate once, based on
 * the configured credentials and the local anonymous access feature. handle forwards to that
 * delegate or answers 404 when there is none. isAvailable lets InternalInfoHandlers skip mounting
 * the secure routes entirely in that case.
 */
package com.torronix.ratpack.internalinfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.auth.AuthHandlerFactory;
import com.torronix.ratpack.auth.PasswordCredentials;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.handling.Context;
import ratpack.handling.Handler;

/**
 * Auth handler for sensitive info endpoints. Will short circuit the chain responding with 404 unless access
 * is possible under one of the following conditions:
 * - Basic auth credentials are configured on the InternalInfoFeature
 * - The AllowLocalAnonymousAccessToSensitiveInfoFeature is enabled and the request originates from a loopback interface
 */
@Singleton
final class SensitiveInfoAuthHandler implements Handler {
    private final Handler delegate;

    private static final Logger logger = LoggerFactory.getLogger(SensitiveInfoAuthHandler.class);

    @Inject
    SensitiveInfoAuthHandler(
        AllowLocalAnonymousAccessToSensitiveInfoFeature allowLocalAnonymousAccessToSensitiveInfoFeature,
        AuthHandlerFactory authHandlerFactory,
        InternalInfoFeature internalInfoFeature
    ) {
        PasswordCredentials secureCredentials = internalInfoFeature.conf().credentials;
        boolean allowAnonLocal = allowLocalAnonymousAccessToSensitiveInfoFeature.isEnabled();

        // Access is possible when credentials are configured or local anonymous access is enabled;
        // with neither, delegate stays null.
        boolean secureAccessible = !secureCredentials.isEmpty() || allowAnonLocal;

        if (secureAccessible) {
            // When local access is not enabled, the anonymous predicate rejects every request, so
            // only credentials can open the routes.
            Predicate<Context> allowAnon = allowAnonLocal ? this::isLoopbackRequest : ctx -> false;
            // With no credentials and local access allowed, only the loopback predicate admits
            // requests; otherwise the factory handler is also given the realm and credentials.
            if (secureCredentials.isEmpty()) {
                delegate = authHandlerFactory.anonymousHandler(allowAnon);

            } else {
                delegate = authHandlerFactory.allowAnonymousHandler(internalInfoFeature.conf().realm, secureCredentials, allowAnon);
            }
        } else {
            delegate = null;
        }
    }

    @Override
    public void handle(Context ctx) throws Exception {
        if (delegate == null) {
            ctx.notFound();
        } else {
            delegate.handle(ctx);
        }
    }

    boolean isAvailable() {
        return delegate != null;
    }

    private boolean isLoopbackRequest(Context ctx) {
        String host = ctx.getRequest().getRemoteAddress().getHost();
        boolean isLocalhost = false;

        try {
            isLocalhost = InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            logger.error(String.format("Unable to resolve hostname %s", host), e);
        }

        return isLocalhost;
    }
}
