/*
 * Decides whether presented credentials are valid and whether a request without credentials may
 * proceed; AuthHandler calls at most one of the two per request, depending on what the credential
 * sources found.
 */
package com.torronix.ratpack.auth;

import java.util.Collection;
import java.util.function.Predicate;

import ratpack.handling.Context;

public interface Authenticator {

    boolean isValid(PasswordCredentials credentials);

    boolean allowsAnonymous(Context ctx);

    static Authenticator allowAll() {
        return AllowAllAuthenticator.INSTANCE;
    }

    static Authenticator allowCredentials(Collection<PasswordCredentials> credentials) {
        return PredicateAuthenticator.ofCredentials(credentials);
    }

    /**
     * Any presented credentials are rejected, so only anonymous requests the predicate accepts can
     * pass.
     */
    static Authenticator allowAnonymous(Predicate<Context> allowAnon) {
        return new Authenticator() {
            @Override
            public boolean isValid(PasswordCredentials credentials) {
                return false;
            }

            @Override
            public boolean allowsAnonymous(Context ctx) {
                return allowAnon.test(ctx);
            }
        };
    }

}
