/*
 * Serves one cache entry to another node through a lazy body that looks the key up in the local
 * store only when it is read or sent. Sending publishes a copy-out event, or a copy-out miss event
 * when the key is absent. It then writes the entry or an empty response and, once the response
 * closes, yields the byte count: the entry size on a hit and 0 on a miss.
 */
package com.torronix.buildcache.common.replication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.events.EventEmitter;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeHandler;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.model.CacheKey;
import com.torronix.buildcache.core.store.model.StoreLookupResult;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CacheEventDescriptor;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CopyOutEvent_1;
import com.torronix.buildcache.rpc.cacheeventdescriptor.CopyOutMissEvent_1;
import com.torronix.buildcache.rpc.event.ResponseBody;
import com.torronix.buildcache.rpc.node2node.GetCacheEntry_1;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.ratpack.http.CacheHeaders;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Block;
import ratpack.func.Function;
import ratpack.handling.Context;

@Singleton
final class GetCacheEntryHandler extends Node2NodeHandler<GetCacheEntry_1.Request, ResponseBody> {

    private final BuildCacheStore buildCacheStore;
    private final EventEmitter eventBroadcaster;

    @Inject
    GetCacheEntryHandler(BuildCacheStore buildCacheStore,
                         EventEmitter eventBroadcaster) {
        super(Node2NodeEndpoints.CACHE_ENTRY_V1);
        this.buildCacheStore = buildCacheStore;
        this.eventBroadcaster = eventBroadcaster;
    }

    @Override
    public Promise<ResponseBody> handle(Context ctx, GetCacheEntry_1.Request request, SessionToken sessionToken) {
        // The key is interned and the client address captured once per request, before either body
        // method runs.
        CacheKey cacheKey = CacheKey.intern(request.key);
        String remoteAddress = CacheHeaders.clientAddress(ctx);
        // The body is lazy: nothing is looked up until read or send is called. Each call does its
        // own lookup, so an entry can be found by one and missed by the other.
        return Promise.value(new ResponseBody() {

            @Override
            public <T> Promise<T> read(Function<? super Body, ? extends Promise<T>> reader) {
                // The reader is applied inside the store lookup callback and receives either the
                // entry's size and content or EMPTY_BODY on a miss.
                return buildCacheStore.get(cacheKey, result -> {
                    ResponseBody.Body body;

                    if (result.isFound()) {
                        body = ResponseBody.Body.of(result.getEntryHandle().getEntry().size,
                                result.getEntryHandle().getContent());
                    } else {
                        body = ResponseBody.Body.EMPTY_BODY;
                    }
                    return reader.apply(body);
                });
            }

            @Override
            public Promise<Long> send(Context ctx) {
                // Function.when takes the first function for a found entry and the second
                // otherwise. Both events carry the key, the client address and the calling node's
                // session key.
                return buildCacheStore.get(cacheKey, Function.when(
                        StoreLookupResult::isFound,
                        result ->
                                publishAndRun(ctx, result.getEntryHandle().getEntry().size, new CopyOutEvent_1(cacheKey.value, result.getEntryHandle().getEntry().size, remoteAddress, sessionToken.key), new Block() {
                                    @Override
                                    public void execute() throws Exception {
                                        result.getEntryHandle().sendTo(ctx.getResponse());
                                    }
                                }),
                        result ->
                                publishAndRun(ctx, 0, new CopyOutMissEvent_1(cacheKey.value, remoteAddress, sessionToken.key), new Block() {
                                    @Override
                                    public void execute() throws Exception {
                                        ctx.getResponse().send();
                                    }
                                })
                ));
            }

            // The event is published first, and the work runs only after that. The promise
            // completes with size when the context closes, after the response is sent. If
            // publishing fails, the work never runs.
            private Promise<Long> publishAndRun(Context ctx, long size, CacheEventDescriptor event, Block work) {
                return Operation.of(() -> eventBroadcaster.publish(event))
                        .flatMap(Promise.async(down -> {
                            // The close callback is registered before the work starts sending, so
                            // a fast send cannot close the context before the promise is waiting
                            // on it.
                            ctx.onClose(o -> down.success(size));
                            work.execute();
                        }));
            }
        });
    }
}
