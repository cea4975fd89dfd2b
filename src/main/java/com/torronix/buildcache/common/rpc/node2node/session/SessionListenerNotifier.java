/*
 * Passes a session invalidation on to every SessionListener in the Guice set. The set is fetched
 * through a Provider on each call, so listeners are looked up at notification time, not at
 * construction.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

import javax.annotation.Nullable;

@Singleton
final class SessionListenerNotifier {

    private final Provider<Set<SessionListener>> listeners;

    @Inject
    SessionListenerNotifier(Provider<Set<SessionListener>> listeners) {
        this.listeners = listeners;
    }

    void notifyInvalidated(@Nullable String nodeKey) {
        for (SessionListener listener : listeners.get()) {
            listener.onSessionRemoved(nodeKey);
        }
    }

}
