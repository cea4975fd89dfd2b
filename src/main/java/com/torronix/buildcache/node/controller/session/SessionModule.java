/*
 * Registers the sign-in callback as a controller endpoint and binds CheckInService, so the node
 * answers sign-in callbacks and keeps its session checked in.
 */
package com.torronix.buildcache.node.controller.session;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;

public final class SessionModule extends AbstractModule {

    @Override
    protected void configure() {
        ControllerEndpoint.bindEndpoint(binder(), SignInCallbackHandler.class);
        bind(CheckInService.class);
    }
}
