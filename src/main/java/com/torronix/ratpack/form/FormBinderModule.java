/*
 * Binds FormBinder and makes injector creation fail unless some other module binds a CsrfVerifier.
 */
package com.torronix.ratpack.form;

import com.google.inject.AbstractModule;
import com.torronix.ratpack.csrf.CsrfVerifier;

public final class FormBinderModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(CsrfVerifier.class);
        bind(FormBinder.class);
    }
}
