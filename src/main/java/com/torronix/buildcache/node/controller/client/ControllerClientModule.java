/*
 * Guice wiring that makes ControllerConnection the implementation injected wherever a
 * ControllerClient is requested.
 */
package com.torronix.buildcache.node.controller.client;

import com.google.inject.AbstractModule;

public final class ControllerClientModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ControllerConnection.class);
        bind(ControllerClient.class).to(ControllerConnection.class);
    }
}
