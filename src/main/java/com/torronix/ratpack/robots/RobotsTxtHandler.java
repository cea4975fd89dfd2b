/*
 * Serves the bound robots.txt content for GET requests to robots.txt and passes every other path
 * to the next handler.
 */
package com.torronix.ratpack.robots;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

import ratpack.handling.Context;
import ratpack.handling.Handler;

@Singleton
public final class RobotsTxtHandler implements Handler {
    /**
     * Ratpack request paths have no leading slash, so this matches a request for /robots.txt.
     */
    private static final String robotsPath = "robots.txt";

    private final Optional<String> content;

    @Inject
    RobotsTxtHandler(
        Optional<RobotsTxt> robotsTxtOpt
    ) {
        // Empty when no module supplies a RobotsTxt binding.
        this.content = robotsTxtOpt.map(r -> r.content);
    }

    @Override
    public void handle(Context ctx) throws Exception {
        if (robotsPath.equals(ctx.getRequest().getPath())) {
            // Other HTTP methods on this path are left to byMethod's handling of unmatched
            // methods.
            ctx.byMethod(m -> m.get(() -> ctx.render(content.orElse(null))));
        } else {
            ctx.next();
        }
    }
}
