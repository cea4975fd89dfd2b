/*
 * Guice module that makes AuthHandlerFactory available for injection.
 */
package com.torronix.ratpack.auth;

import com.google.inject.AbstractModule;

public final class AuthModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(AuthHandlerFactory.class);
    }
}
