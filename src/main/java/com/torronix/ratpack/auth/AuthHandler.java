/*
 * Ratpack handler that authenticates each request in three stages. The credential sources are
 * asked in order until one reports something other than missing. The authenticator turns that
 * result into an AuthOutcome, and the responders then run in order on it. A source that reports
 * handled has already answered the request, so no outcome is built. A responder returning BREAK
 * ends processing, while continuing past the last responder hands the request on.
 */
package com.torronix.ratpack.auth;

import java.util.Iterator;
import java.util.List;

import ratpack.exec.Promise;
import ratpack.func.Pair;
import ratpack.handling.Context;
import ratpack.handling.Handler;

public final class AuthHandler implements Handler {

    private final List<? extends CredentialSource> sources;
    private final Authenticator authenticator;
    private final List<? extends Responder> responders;

    AuthHandler(List<? extends CredentialSource> sources, // exchange any auth data in the contexts for credentials
                       Authenticator authenticator, // check that each request validly authenticated if presented or allows anonymous
                       List<? extends Responder> responders // the responders will respond to auth failure states
    ) {
        this.sources = sources;
        this.authenticator = authenticator;
        this.responders = responders;

        // runResponders calls next() once without checking, so an empty list would fail on every
        // request; this check keeps that first call valid.
        if (responders.isEmpty()) {
            throw new IllegalArgumentException("must have at least one responder");
        }

    }

    @Override
    public void handle(final Context ctx) throws Exception {
        authenticateSources(sources.iterator(), ctx).then(source -> {
            String sourceKey = source.left;
            CredentialSource.CredentialResult sourceResult = source.right;

            // The source has already sent a response, such as a 400 for a malformed header, so
            // neither the authenticator nor any responder runs.
            if (sourceResult.isHandled()) {
                return;
            }

            AuthOutcome outcome;

            if (sourceResult.isMissing()) {
                if (authenticator.allowsAnonymous(ctx)) {
                    outcome = AuthOutcome.allowAnonymous();
                } else {
                    outcome = AuthOutcome.denyAnonymous();
                }
            } else {
                PasswordCredentials credentials = sourceResult.getCredentials();
                assert credentials != null;
                if (authenticator.isValid(credentials)) {
                    outcome = AuthOutcome.accepted(sourceKey, credentials);
                } else {
                    outcome = AuthOutcome.rejected(sourceKey, credentials);
                }
            }

            runResponders(responders.iterator(), ctx, outcome);
        });
    }

    private Promise<Pair<String, CredentialSource.CredentialResult>> authenticateSources(Iterator<? extends CredentialSource> iterator, Context ctx) {
        // Every source reported missing, or the list was empty; the null key marks that no source
        // produced the result.
        if (!iterator.hasNext()) {
            return Promise.value(Pair.of(null, CredentialSource.missing()));
        }

        CredentialSource source = iterator.next();
        String key = source.getKey();
        // Sources are chained asynchronously and only a missing result moves to the next one: with
        // basic then session and no Authorization header, the session is consulted, but a header
        // stops the search at basic.
        return source
            .authenticate(ctx)
            .map(r -> Pair.of(key, r))
            .flatMapIf(r -> r.right.isMissing(), r -> authenticateSources(iterator, ctx));
    }

    private void runResponders(Iterator<? extends Responder> responders, Context ctx, AuthOutcome outcome) {
        responders.next().respond(ctx, outcome).then(result -> {
            if (result == Responder.ResponderResult.CONTINUE) {
                if (responders.hasNext()) {
                    runResponders(responders, ctx, outcome);
                } else {
                    // Only after the last responder continues does the request reach the next
                    // handler in the chain.
                    ctx.next();
                }
            } else {
                assert result == Responder.ResponderResult.BREAK;
            }
        });
    }

}
