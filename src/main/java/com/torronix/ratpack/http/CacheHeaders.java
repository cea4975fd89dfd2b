package com.torronix.ratpack.http;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.time.Duration;

import ratpack.handling.Context;
import ratpack.http.MutableHeaders;

/**
 * Cache-Control headers for responses, and the client address reported for requests.
 */
public final class CacheHeaders {

    /**
     * Neither the client nor anything in between may store or reuse the response.
     */
    private static final String NO_CACHE = "no-cache, no-store, must-revalidate";

    private CacheHeaders() {
    }

    /**
     * The address of the client that sent the request, as seen by this server.
     */
    public static String clientAddress(Context ctx) {
        return ctx.getRequest().getRemoteAddress().getHost();
    }

    /**
     * A streamed response is produced live, so it must never be served from a cache.
     */
    public static void prepareStreamingResponse(Context ctx) {
        apply(ctx.getResponse().getHeaders());
    }

    /**
     * Marks the response as not cacheable.
     */
    public static void apply(MutableHeaders headers) {
        headers.set(HttpHeaderNames.CACHE_CONTROL, NO_CACHE);
    }

    /**
     * Lets the response be cached for the given lifetime, in whole seconds.
     */
    public static void apply(Context ctx, Duration maxAge) {
        ctx.getResponse().getHeaders().set(HttpHeaderNames.CACHE_CONTROL, "max-age=" + maxAge.getSeconds());
    }
}
