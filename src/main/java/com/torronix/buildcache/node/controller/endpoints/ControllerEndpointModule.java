package com.torronix.buildcache.node.controller.endpoints;

import com.google.inject.AbstractModule;

/**
 * Serves the bound controller-to-node endpoints, accepting only the token of the current
 * controller session.
 */
public final class ControllerEndpointModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClientTokenVerifier.class);
        bind(ControllerEndpointRegistry.class);
    }
}
