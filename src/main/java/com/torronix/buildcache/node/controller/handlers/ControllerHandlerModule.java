/*
 * Registers each controller-to-node RPC handler through ControllerEndpoint.bindEndpoint, so that
 * every request type the controller sends has a matching handler on the node. Adding a new
 * controller command requires a handler class and a line here.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;

public final class ControllerHandlerModule extends AbstractModule {

    @Override
    protected void configure() {
        ControllerEndpoint.bindEndpoint(binder(), HealthCheckHandler.class);
        ControllerEndpoint.bindEndpoint(binder(), InitiatePurgeHandler.class);
        ControllerEndpoint.bindEndpoint(binder(), SetSettingsHandler.class);
        ControllerEndpoint.bindEndpoint(binder(), SetNodeParentHandler.class);
        ControllerEndpoint.bindEndpoint(binder(), SignOutNodeHandler.class);
        ControllerEndpoint.bindEndpoint(binder(), StateSnapshotHandler.class);
    }
}
