/*
 * Guice module that wires up this node's link to the controller. It installs modules for the RPC
 * client, controller endpoints, controller client, sessions, handlers, the parent and node-to-node
 * RPC. It also makes node-to-node authentication go through the controller.
 */
package com.torronix.buildcache.node.controller;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.common.parent.ParentModule;
import com.torronix.buildcache.common.rpc.base.RpcClientModule;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeModule;
import com.torronix.buildcache.common.rpc.node2node.session.Authenticator;
import com.torronix.buildcache.node.controller.client.ControllerClientModule;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpointModule;
import com.torronix.buildcache.node.controller.handlers.ControllerHandlerModule;
import com.torronix.buildcache.node.controller.session.SessionModule;

public final class ControllerModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new RpcClientModule());
        install(new ControllerEndpointModule());
        install(new ControllerClientModule());
        install(new SessionModule());
        install(new ControllerHandlerModule());
        install(new ParentModule());
        install(new Node2NodeModule());
        // Node-to-node sign-ins are checked by NodeAuthenticator, which asks the controller
        // instead of deciding locally.
        bind(Authenticator.class).to(NodeAuthenticator.class);
    }
}
