/*
 * Authenticator that accepts every credential and every anonymous request; one shared instance is
 * exposed through Authenticator.allowAll.
 */
package com.torronix.ratpack.auth;

import ratpack.handling.Context;

final class AllowAllAuthenticator implements Authenticator {
    static final Authenticator INSTANCE = new AllowAllAuthenticator();

    private AllowAllAuthenticator() {
    }

    @Override
    public boolean isValid(PasswordCredentials credentials) {
        return true;
    }

    @Override
    public boolean allowsAnonymous(Context ctx) {
        return true;
    }
}
