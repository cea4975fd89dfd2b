/*
 * Guice bindings that inject CredentialsHandler wherever an AuthHandler is requested.
 */
package com.torronix.buildcache.node.ui.auth;

import com.google.inject.AbstractModule;

public final class UiModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CredentialsHandler.class);
        bind(AuthHandler.class).to(CredentialsHandler.class);
    }

}
