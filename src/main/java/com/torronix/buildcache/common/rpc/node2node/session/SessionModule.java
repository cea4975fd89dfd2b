/*
 * Wires node-to-node sessions: requires an Authenticator bound elsewhere, binds the token resolver
 * and session manager, and registers SignInHandler as a handler. It also declares the
 * SessionListener set, so the set exists even when no module adds a listener.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;

public final class SessionModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(Authenticator.class);
        bind(SessionTokenResolver.class);
        bind(SessionManager.class);
        Node2NodeHandler.bindHandler(binder(), SignInHandler.class);
        Multibinder.newSetBinder(binder(), SessionListener.class);
    }

}
