/*
 * Authenticator built from a fixed list of allowed credentials and a predicate deciding anonymous
 * access; the list is copied at construction. Presented credentials are valid when they match any
 * allowed entry, so an empty list rejects every credential.
 */
package com.torronix.ratpack.auth;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.function.Predicate;

import ratpack.handling.Context;

final class PredicateAuthenticator implements Authenticator {

    private final Predicate<Context> allowAnonymous;

    private final Iterable<PasswordCredentials> allowedCredentials;

    private PredicateAuthenticator(Predicate<Context> allowAnon, Iterable<PasswordCredentials> allowed) {
        allowAnonymous = allowAnon;
        allowedCredentials = allowed;
    }

    @Override
    public boolean isValid(PasswordCredentials credentials) {
        // Calls matches on the presented credentials with each allowed entry, stopping at the
        // first hit.
        return Iterables.any(allowedCredentials, credentials::matches);
    }

    @Override
    public boolean allowsAnonymous(Context ctx) {
        return allowAnonymous.test(ctx);
    }

    static Authenticator of(Collection<PasswordCredentials> credentials, Predicate<Context> allowAnon) {
        return new PredicateAuthenticator(allowAnon, ImmutableList.copyOf(credentials));
    }

    /**
     * Never allows anonymous access, so every request without credentials is denied.
     */
    static Authenticator ofCredentials(Collection<PasswordCredentials> credentials) {
        return of(ImmutableList.copyOf(credentials), ctx -> false);
    }
}
