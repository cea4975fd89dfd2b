/*
 * Lets the controller trigger a purge of the node's eviction store. The reply is built from the
 * purge result.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.core.store.eviction.EvictionStore;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.InitiatePurge_1;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class InitiatePurgeHandler extends ControllerEndpoint<InitiatePurge_1.Request, InitiatePurge_1.Response> {

    private final EvictionStore evictionStore;

    @Inject
    InitiatePurgeHandler(EvictionStore evictionStore) {
        super(ControllerApi.initiatePurge);
        this.evictionStore = evictionStore;
    }

    @Override
    public Promise<InitiatePurge_1.Response> handle(
        Context ctx,
        InitiatePurge_1.Request request,
        RpcSessionToken sessionToken
    ) {
        // The response is created only when the purge promise yields, so the controller gets its
        // reply after the purge finishes. A purge failure propagates through the promise instead
        // of producing a response.
        return evictionStore.purge().map(InitiatePurge_1.Response::new);
    }
}
