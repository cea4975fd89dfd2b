/*
 * Base action that mounts one group of RPC endpoints. Subclasses fix the endpoint and validator
 * types and supply the base path. At execution, the installer, the validator and all matching
 * endpoints are looked up in the chain's registry and passed to RpcEndpointInstaller.
 */
package com.torronix.buildcache.common.rpc.base;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.meta.server.RpcEndpoint;
import com.torronix.buildcache.rpc.meta.server.SessionValidator;

import ratpack.func.Action;
import ratpack.handling.Chain;
import ratpack.registry.Registry;

public abstract class RpcHandlerAction<S, E extends RpcEndpoint<?, ?, S>, V extends SessionValidator<S>> implements Action<Chain> {

    /**
     * Both tokens are resolved against the runtime subclass's type arguments. For example, a
     * subclass declaring RpcHandlerAction<Sess, MyEndpoint, MyValidator> resolves these to
     * MyEndpoint and MyValidator.
     */
    private final TypeToken<E> endpointType = new TypeToken<E>(getClass()) {};
    private final TypeToken<V> sessionValidatorType = new TypeToken<V>(getClass()) {};

    protected abstract String basePath();

    public final void installRoutes(Chain chain) throws Exception {
        Registry r = chain.getRegistry();

        RpcEndpointInstaller endpointInstaller = r.get(RpcEndpointInstaller.class);
        V sessionValidator = r.get(sessionValidatorType);
        // getAll yields every registry entry of the endpoint type, and each one becomes a route.
        Iterable<? extends E> endpoints = r.getAll(endpointType);

        endpointInstaller.installEndpoints(chain, basePath(), sessionValidator, endpoints);
    }

    @Override
    public void execute(Chain c) throws Exception {
        installRoutes(c);
    }
}
