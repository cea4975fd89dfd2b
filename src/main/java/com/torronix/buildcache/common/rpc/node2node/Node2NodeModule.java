/*
 * Guice module that installs the session wiring and binds the node-to-node endpoint; an
 * Authenticator must still be bound elsewhere.
 */
package com.torronix.buildcache.common.rpc.node2node;

import com.google.inject.AbstractModule;
import com.torronix.buildcache.common.rpc.node2node.session.SessionModule;

public final class Node2NodeModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new SessionModule());
        bind(Node2NodeEndpoint.class);
    }

}
