/*
 * Answers Ratpack client errors with a bare status and server errors with a rendered
 * RpcErrorResponse. A thrown RpcErrorResponseException passes its own response through unchanged,
 * and anything else becomes a generic server error. Server errors are logged at most once per
 * interval per session token, with the last log time kept in a cache.
 */
package com.torronix.buildcache.rpc.meta.server;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.meta.RpcConstants;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.error.ClientErrorHandler;
import ratpack.error.ServerErrorHandler;
import ratpack.handling.Context;

@Singleton
public final class RpcErrorHandler implements ClientErrorHandler, ServerErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RpcErrorHandler.class);

    private final static String DEFAULT_SESSION = "default";

    private final Clock clock;
    private final RpcEndpointErrorConfig config;
    private final Cache<String, Instant> lastLoggedAt;

    @Inject
    public RpcErrorHandler(Clock clock, RpcEndpointErrorConfig config) {
        this.clock = clock;
        this.config = config;
        // Entries expire after twice the interval. An entry older than one interval already allows
        // logging, so expiry only limits memory and never suppresses a log.
        this.lastLoggedAt = Caffeine.newBuilder()
                .expireAfterWrite(config.maxPerSessionErrorLogFrequency.toMillis() * 2, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void error(Context context, int statusCode) throws Exception {
        context.getResponse().status(statusCode).send();
    }

    @Override
    public void error(Context context, Throwable throwable) throws Exception {
        // Short-circuiting means invalid-session errors are never logged and never reset the
        // session's throttle timestamp.
        if (!RpcErrorResponseException.isInvalidSession(throwable) && shouldLog(context)) {
            LOG.error("RPC endpoint error", throwable);
        }

        if (throwable instanceof RpcErrorResponseException) {
            context.render(((RpcErrorResponseException) throwable).response);
        } else {
            context.render(RpcErrorResponse.create(RpcErrorResponse.Type.SERVER_ERROR, "an internal server error occurred"));
        }
    }

    private boolean shouldLog(Context context) {
        // Requests without a session header all share the default key, so they throttle one
        // another.
        String key = MoreObjects.firstNonNull(context.getRequest().getHeaders().get(RpcConstants.SESSION_TOKEN_HEADER), DEFAULT_SESSION);
        Instant now = clock.instant();
        Instant last = lastLoggedAt.getIfPresent(key);

        // isAfter is strict: with a five-minute interval, a session logged at time t is not logged
        // at t plus three or exactly t plus five, but is at t plus six; only a logged error resets
        // the timestamp.
        boolean should = last == null || now.isAfter(last.plus(config.maxPerSessionErrorLogFrequency));
        if (should) {
            lastLoggedAt.put(key, now);
        }
        return should;
    }
}
