/*
 * Base type for RPC endpoints served under the controller API, each guarded by an RpcSessionToken
 * session. Subclasses register through bindEndpoint into one shared Guice set.
 */
package com.torronix.buildcache.node.controller.endpoints;

import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.server.RpcEndpoint;

public abstract class ControllerEndpoint<REQ, RES> extends RpcEndpoint<REQ, RES, RpcSessionToken> {

    /**
     * A single shared key for the set binding, so every endpoint joins the same
     * Set<ControllerEndpoint<?, ?>>.
     */
    private static final TypeLiteral<ControllerEndpoint<?, ?>> endpointType = new TypeLiteral<ControllerEndpoint<?, ?>>() {};

    protected ControllerEndpoint(RpcDescriptor<REQ, RES> descriptor) {
        super(descriptor);
    }

    /**
     * Can be called from many modules, since Guice merges their contributions; each call adds
     * class c to the set.
     */
    public static void bindEndpoint(Binder binder, Class<? extends ControllerEndpoint<?, ?>> c) {
        Multibinder.newSetBinder(
            binder,
            endpointType
        ).addBinding().to(c);
    }
}
