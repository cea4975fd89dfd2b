package com.torronix.ratpack.internalinfo;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import ratpack.func.Action;
import ratpack.handling.Chain;

/**
 * Interface for providers of Internal Info routes. Implementations must be registered
 * using Guice multibinder.
 */
public interface InternalInfoRoute extends Action<Chain> {
    /**
     * Adds a route provider to the set InternalInfoHandlers mounts under the Internal Info prefix
     * without auth.
     */
    static void bindRoute(Binder binder, Class<? extends InternalInfoRoute> type) {
        Multibinder.newSetBinder(binder, InternalInfoRoute.class).addBinding().to(type);
    }
}
