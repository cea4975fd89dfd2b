/*
 * Finds the Pardot visitor id among the request cookies by cookie-name pattern and returns that
 * cookie's value.
 */
package com.torronix.ratpack.usertracking.pardot;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.Optional;
import java.util.regex.Pattern;

import ratpack.handling.Context;

public final class VisitorCookies {

    /**
     * matches() needs the whole name to fit: "visitor_id12345" matches (the dot takes "1", the
     * digits take "2345"), while "visitor_id1" fails because \d+ needs at least one more digit.
     */
    private static final Pattern VISITOR_ID_COOKIE_PATTERN = Pattern.compile("visitor_id.\\d+");

    public static Optional<String> findVisitorId(Context ctx) {
        // Empty when no cookie matches; if several match, the first in the cookie set's stream
        // order wins.
        return ctx.getRequest().getCookies().stream()
            .filter(c -> VISITOR_ID_COOKIE_PATTERN.matcher(c.name()).matches())
            .map(Cookie::value)
            .findFirst();
    }

    /**
     * Private so the class stays a holder for its static method.
     */
    private VisitorCookies() {
    }
}
