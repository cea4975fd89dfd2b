/*
 * Serves GET and PUT requests on cache/:key, reading entries from the store and writing request
 * bodies into it. Each request first passes the auth handler, which places a User in the
 * execution. handleRequest then parses the key, checks that user's permission and dispatches by
 * method. Outcomes are reported to the CacheListener. Errors raised under the prefix go to
 * handleError, and client errors go to sendStatus.
 */
package com.torronix.buildcache.core.access;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.ByteBufStream;
import com.torronix.buildcache.core.store.SkipException;
import com.torronix.buildcache.core.store.StoreSubmissionManager;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.ratpack.auth.AuthHandlerFactory;
import com.torronix.ratpack.http.CacheHeaders;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ratpack.error.ClientErrorHandler;
import ratpack.error.ServerErrorHandler;
import ratpack.exec.Promise;
import ratpack.func.Action;
import ratpack.handling.Chain;
import ratpack.handling.Context;

@Singleton
public final class BuildCacheHandler implements Action<Chain> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildCacheHandler.class);

    private final BuildCacheStore store;
    private final CacheConfig config;
    private final CacheListener listener;
    private final AuthHandlerFactory authHandlerFactory;
    private final StoreSubmissionManager submissionManager;

    @Inject
    BuildCacheHandler(BuildCacheStore store, CacheConfig config, CacheListener listener, AuthHandlerFactory authHandlerFactory, StoreSubmissionManager submissionManager) {
        this.store = store;
        this.config = config;
        this.listener = listener;
        this.authHandlerFactory = authHandlerFactory;
        this.submissionManager = submissionManager;
    }

    public void configureChain(Chain chain) throws Exception {
        // The error handlers are registered in the prefix's own registry, so they apply only to
        // cache routes. The auth handler must come before handleRequest, which reads the User it
        // stores.
        chain.prefix("cache/:key", cacheChain -> cacheChain
            .register(r -> r.add(ServerErrorHandler.class, this::handleError)
                .add(ClientErrorHandler.class, this::sendStatus))
                    .all(authHandlerFactory.createHandler(CacheAuthenticator.REALM, new CacheAuthenticator(config::getAccessControl)))
                .all(this::handleRequest));
    }

    private void handleRequest(Context ctx) throws Exception {
        String key = ctx.getAllPathTokens().get("key");
        // Key and method go into the logging MDC so log lines written for this request can carry
        // them.
        MDC.put("cacheKey", key);
        MDC.put("requestMethod", ctx.getRequest().getMethod().getName());
        // Parsing inside a promise turns an invalid key into a 400 through onError, instead of
        // letting it reach the server error handler.
        Promise.sync(() -> CacheKey.intern(key))
            .onError(e -> {
                LOGGER.info("Invalid cache key rejected");
                ctx.clientError(HttpResponseStatus.BAD_REQUEST.code());
            })
            .then(cacheKey -> {
                String remoteAddress = CacheHeaders.clientAddress(ctx);
                // This is present only because CacheAuthenticator added it to the execution during
                // authentication.
                User user = ctx.get(User.class);
                ctx.byMethod(m -> m
                    .get(() -> {
                        if (user.getPermission().isRead()) {
                            // The store calls back with the lookup result. The promise handed back
                            // completes only when the response is closed, whether the entry was
                            // found or not.
                            store.get(cacheKey, result -> Promise.async(d -> {
                                ctx.onClose(r -> d.success(null));
                                if (result.isFound()) {
                                    // The hit is reported with the entry's size field, then sendTo
                                    // writes the entry as the response body.
                                    listener.onCacheHit(cacheKey, result.getEntryHandle().getEntry().size, remoteAddress);
                                    result.getEntryHandle().sendTo(ctx.getResponse());
                                } else {
                                    listener.onCacheMiss(cacheKey, remoteAddress);
                                    ctx.notFound();
                                }
                            }))
                                .then(Action.noop());
                        } else {
                            forbid(ctx);
                        }
                    })
                    .put(() -> {
                        if (user.getPermission().isWrite()) {
                            // The body is read with the configured size limit and wrapped in
                            // ByteBufStream before it is submitted.
                            Publisher<? extends ByteBuf> stream = new ByteBufStream<>(ctx.getRequest().getBodyStream(config.getMaxArtifactSize()));
                            // The submission manager passes the key and stream to store::store. A
                            // stored result reports its entry size with overwritten as false, and
                            // a skipped one reports a redundant store. Any other result records
                            // nothing but still replies.
                            submissionManager.withSubmission(cacheKey, stream, store::store)
                                .then((result) -> {
                                    if (result.isStored()) {
                                        listener.onCacheStore(cacheKey, result.getEntry().size, remoteAddress, false);
                                    } else if (result.isSkipped()) {
                                        listener.onRedundantStore(cacheKey, remoteAddress);
                                    }
                                    // This empty response is sent in every branch, so the client
                                    // always gets a reply once the submission completes.
                                    ctx.getResponse().send();
                                });
                        } else {
                            forbid(ctx);
                        }
                    }));
            });
    }

    /**
     * Answers 403 with no body when the user's permission lacks the read or write flag the method
     * needs.
     */
    private void forbid(Context ctx) {
        ctx.getResponse().status(HttpResponseStatus.FORBIDDEN.code()).send();
    }

    /**
     * A SkipException is treated as a client fault and answered 400 without logging. Anything else
     * is logged and answered 500.
     */
    private void handleError(Context ctx, Throwable e) {
        if (e instanceof SkipException) {
            ctx.getResponse()
                .status(HttpResponseStatus.BAD_REQUEST.code())
                .send();
        } else {
            LOGGER.error("Build tool interface request error", e);
            ctx.getResponse().status(HttpResponseStatus.INTERNAL_SERVER_ERROR.code())
                .send();
        }
    }

    private void sendStatus(Context ctx, int code) {
        ctx.getResponse()
            .status(code)
            .send();
    }

    /**
     * Ratpack calls this when the handler is used as a chain action; it only delegates to
     * configureChain.
     */
    @Override
    public void execute(Chain chain) throws Exception {
        configureChain(chain);
    }

}
