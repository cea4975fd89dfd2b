/*
 * Passes a session change to every registered ParentSessionListener, with the new ParentSession or
 * null when the session is gone.
 */
package com.torronix.buildcache.common.parent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Set;

import javax.annotation.Nullable;

final class ParentNodeListenerBroadcaster {

    private final Provider<Set<ParentSessionListener>> listeners;

    @Inject
    ParentNodeListenerBroadcaster(Provider<Set<ParentSessionListener>> listeners) {
        this.listeners = listeners;
    }

    void notifyListeners(@Nullable ParentSession session) {
        // The provider is asked for the set on every call, not once at construction.
        for (ParentSessionListener listener : listeners.get()) {
            listener.onSessionChanged(session);
        }
    }
}
