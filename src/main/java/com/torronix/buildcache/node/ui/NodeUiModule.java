/*
 * Guice module for the node UI. It binds the route handler and the status service, and installs
 * Rocker rendering and the module from the UI auth package.
 */
package com.torronix.buildcache.node.ui;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.node.ui.auth.UiModule;

import ratpack.rocker.RockerModule;

public final class NodeUiModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(NodeUiRoutes.class);
        install(new RockerModule());
        install(new UiModule());
        bind(UiStatusService.class);
    }

}
