/*
 * Handler that attaches a CSRF token to each request passing through it. It reuses a valid token
 * from the cookie, or generates a random one and sets it as a cookie. It then adds the token to
 * the request registry and continues the chain.
 */
package com.torronix.ratpack.csrf;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.Optional;

import com.torronix.ratpack.ids.UniqueId;

import ratpack.exec.Promise;
import ratpack.handling.Context;
import ratpack.handling.Handler;
import ratpack.server.PublicAddress;

@Singleton
public final class CsrfHandler implements Handler {

    private final PublicAddress publicAddress;

    @Inject
    CsrfHandler(PublicAddress publicAddress) {
        this.publicAddress = publicAddress;
    }

    @Override
    public void handle(Context ctx) {
        cookieToken(ctx)
            .map(Promise::value)
            .orElseGet(() -> newToken(ctx))
            .then(token -> {
                ctx.getRequest().add(token);
                ctx.next();
            });
    }

    /**
     * A cookie value that fails UniqueId.validate is treated as absent, so a malformed cookie is
     * replaced by a new token.
     */
    private Optional<CsrfToken> cookieToken(Context ctx) {
        return Optional
            .ofNullable(ctx.getRequest().oneCookie(CsrfToken.COOKIE_NAME))
            .flatMap(UniqueId::validate)
            .map(CsrfToken::new);
    }

    private Promise<CsrfToken> newToken(Context ctx) {
        // The cookie is set in next, which passes the same token on. It runs only for newly
        // generated tokens, so an existing valid cookie is never rewritten.
        return UniqueId.randomPromise()
            .map(UniqueId::getValue)
            .map(CsrfToken::new)
            .next(token -> setTokenCookie(ctx, token));
    }

    private void setTokenCookie(Context ctx, CsrfToken token) {
        Cookie cookie = ctx.getResponse().cookie(CsrfToken.COOKIE_NAME, token.token);
        cookie.setPath("/");
        // The Secure flag is set only when the public address uses https, so on plain http the
        // browser still returns the cookie.
        if ("https".equals(publicAddress.get().getScheme())) {
            cookie.setSecure(true);
        }
    }
}
