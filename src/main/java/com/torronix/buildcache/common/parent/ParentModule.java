package com.torronix.buildcache.common.parent;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the session with the parent node. One sign-in service is both the client that sends
 * requests to the parent and the view that sets and reports the connection; it is bound by its own
 * class too, so it runs as a polling service.
 */
public final class ParentModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ParentNodeSignInService.class);
        bind(ParentNodeClient.class).to(ParentNodeSignInService.class);
        bind(ParentSessionView.class).to(ParentNodeSignInService.class);
        bind(ParentNodeListenerBroadcaster.class);
        // Declares the listener set so that it injects as empty when no module contributes a
        // listener.
        Multibinder.newSetBinder(binder(), ParentSessionListener.class);
    }

}
