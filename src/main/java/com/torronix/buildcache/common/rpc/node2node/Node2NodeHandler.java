/*
 * Base type for node-to-node RPC endpoints whose session is a SessionToken; each subclass passes
 * its RPC descriptor to the constructor. bindHandler adds a handler class to one Guice multibinder
 * set, so several modules can contribute handlers to the same set.
 */
package com.torronix.buildcache.common.rpc.node2node;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.server.RpcEndpoint;

public abstract class Node2NodeHandler<REQ, RES> extends RpcEndpoint<REQ, RES, SessionToken> {

    public static void bindHandler(Binder binder, Class<? extends Node2NodeHandler<?, ?>> handlerClass) {
        Multibinder.newSetBinder(binder, HANDLER_TYPE).addBinding().to(handlerClass);
    }

    /**
     * A TypeLiteral is needed because a wildcard generic type cannot be used as a plain Class key.
     */
    private static final TypeLiteral<Node2NodeHandler<?, ?>> HANDLER_TYPE = new TypeLiteral<Node2NodeHandler<?, ?>>() {};

    protected Node2NodeHandler(RpcDescriptor<REQ, RES> descriptor) {
        super(descriptor);
    }

}
