/*
 * Keeps credentials in the Ratpack session under a key built from the realm. As a source it
 * reports stored credentials or missing. As a responder it stores credentials accepted from
 * another source and removes them when rejected. It always continues, so a later responder can
 * send any challenge. Anonymous outcomes carry no credentials and leave the session untouched.
 */
package com.torronix.ratpack.auth;

import com.google.common.annotations.VisibleForTesting;

import ratpack.exec.Promise;
import ratpack.handling.Context;
import ratpack.session.Session;
import ratpack.session.SessionKey;

final class SessionAuthenticator implements Responder, CredentialSource {

    private static final String SCHEME = "session";

    private final SessionKey<SerializedPasswordCredentials> sessionKey;

    SessionAuthenticator(String realm) {
        this.sessionKey = sessionKeyFor(realm);
    }

    @Override
    public String getKey() {
        return SCHEME;
    }

    @Override
    public Promise<CredentialSource.CredentialResult> authenticate(Context ctx) {
        // The session lookup is asynchronous; an absent entry maps to missing, so AuthHandler may
        // try the next source.
        return ctx.get(Session.class)
            .get(sessionKey)
            .map(o -> o.map(SerializedPasswordCredentials::toPasswordCredentials)
                .map(CredentialSource::withCredentials)
                .orElseGet(CredentialSource::missing)
            );
    }

    @Override
    public Promise<Responder.ResponderResult> respond(Context ctx, AuthOutcome outcome) {
        PasswordCredentials credentials = outcome.getCredentials();
        if (credentials != null) {
            Session session = ctx.get(Session.class);
            if (outcome.isDenied()) {
                // Dropping rejected credentials keeps the session from offering them again on the
                // next request.
                return session.remove(sessionKey).map(() -> Responder.ResponderResult.CONTINUE);
            } else if (!outcome.getSourceKey().equals(SCHEME)) {
                // If the source is already the session, because it's being used as a responder and a source
                // then don't set it again, it's already there.
                return session.set(sessionKey, new SerializedPasswordCredentials(credentials)).map(() -> Responder.ResponderResult.CONTINUE);
            }
        }

        return Promise.value(Responder.ResponderResult.CONTINUE);
    }

    @VisibleForTesting
    static SessionKey<SerializedPasswordCredentials> sessionKeyFor(String realm) {
        return SessionKey.of(realm, SerializedPasswordCredentials.class);
    }

}
