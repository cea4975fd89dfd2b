package com.torronix.buildcache.common.parent;

/**
 * Interface that components interested in a shared parent node should implement.
 */
public interface ParentSessionListener {

    /**
     * Called when a session with a parent node is established or invalidated, i.e. when {@link ParentSession} changes.
     *
     * @param session the new session, or null if the session was invalidated.
     */
    void onSessionChanged(ParentSession session);
}
