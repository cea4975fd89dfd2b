/*
 * Guice module that binds the NodeFacade interface to its package-private implementation.
 */
package com.torronix.buildcache.node.facade;

import com.google.inject.AbstractModule;

public final class NodeFacadeModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeFacade.class).to(NodeFacadeImpl.class);
    }

}
