/*
 * Reads HTTP Basic credentials from the Authorization header and, as a responder, answers denied
 * outcomes with 401 and a WWW-Authenticate header naming the realm. The factory passes the same
 * instance as both credential source and responder. A malformed header is answered directly with
 * 400 and reported as handled, so AuthHandler skips authentication for that request.
 */
package com.torronix.ratpack.auth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.util.Base64;
import java.util.Optional;

import ratpack.exec.Promise;
import ratpack.handling.Context;

final class BasicAuthenticator implements Responder, CredentialSource {

    private static final String SCHEME = "basic";

    private final String realm;

    BasicAuthenticator(String realm) {
        this.realm = realm;
    }

    @Override
    public String getKey() {
        return SCHEME;
    }

    @Override
    public Promise<CredentialResult> authenticate(Context ctx) {
        // An empty header becomes an absent Optional, so it counts as missing rather than
        // malformed.
        Optional<String> maybeAuthHeader = ctx.header(HttpHeaderNames.AUTHORIZATION).map(Strings::emptyToNull);
        if (maybeAuthHeader.isPresent()) {
            final PasswordCredentials providedCredentials;
            try {
                providedCredentials = parseCredentials(maybeAuthHeader.get());
                // Parsed credentials go into the request registry before any validation, so they
                // are present whether or not the authenticator later accepts them.
                ctx.getRequest().add(PasswordCredentials.class, providedCredentials);
            } catch (IllegalArgumentException e) {
                // Malformed header: force close the connection and reject the request.
                ctx.getResponse().forceCloseConnection();
                ctx.clientError(HttpResponseStatus.BAD_REQUEST.code());
                return Promise.value(CredentialSource.handled());
            }
            return Promise.value(CredentialSource.withCredentials(providedCredentials));
        }

        return Promise.value(CredentialSource.missing());
    }

    @Override
    public Promise<ResponderResult> respond(Context ctx, AuthOutcome outcome) {
        if (outcome.isDenied()) {
            ctx.header(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"" + realm + "\"")
                .clientError(HttpResponseStatus.UNAUTHORIZED.code());
            return Promise.value(ResponderResult.BREAK);
        } else {
            return Promise.value(ResponderResult.CONTINUE);
        }
    }

    /**
     * Given an base64 encoded auth string, get Credentials out of it.
     * <p>
     * Does not do any validation on the auth.
     *
     * @param authHeader base64 encoded auth header
     * @return credentials, but not necessarily valid credentials
     * @throws IllegalArgumentException if the {@code authHeader} is invalid.
     */
    @VisibleForTesting
    static PasswordCredentials parseCredentials(String authHeader) throws IllegalArgumentException {
        String basicAuthPrefix = "Basic ";

        // The prefix check is case-sensitive, so a header starting with lower-case "basic " is
        // treated as malformed.
        if (!authHeader.startsWith(basicAuthPrefix)) {
            throw new IllegalArgumentException(HttpHeaderNames.AUTHORIZATION + " header is not Basic Auth.");
        }

        String minusBasic = authHeader.substring(basicAuthPrefix.length());
        // An invalid Base64 payload also makes the decoder throw IllegalArgumentException, which
        // authenticate treats like any other malformed header.
        byte[] decodedBytes = Base64.getDecoder().decode(minusBasic);
        String decodedString = new String(decodedBytes, CharsetUtil.ISO_8859_1);
        // Splitting at the first colon only lets passwords contain colons: "user:pa:ss" gives
        // username "user" and password "pa:ss", while text with no colon yields one part and is
        // rejected.
        String[] parts = decodedString.split(":", 2);

        if (parts.length < 2) {
            throw new IllegalArgumentException(HttpHeaderNames.AUTHORIZATION + " header does not contain username/password pair.");
        }

        String username = parts[0];
        String password = parts[1];

        return new PasswordCredentials(username, password);
    }

}
