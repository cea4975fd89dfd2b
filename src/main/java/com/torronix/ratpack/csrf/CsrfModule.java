/*
 * Guice module binding the CSRF handler and verifier, both singletons through their own
 * annotations.
 */
package com.torronix.ratpack.csrf;

import com.google.inject.AbstractModule;

public final class CsrfModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CsrfHandler.class);
        bind(CsrfVerifier.class);
    }
}
