/*
 * Singleton RPC handler for controller endpoints, with sessions checked by ClientTokenVerifier.
 * Only the base path is defined here; all other behaviour is inherited.
 */
package com.torronix.buildcache.node.controller.endpoints;

import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.base.RpcHandlerAction;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

@Singleton
public final class ControllerEndpointRegistry extends RpcHandlerAction<RpcSessionToken, ControllerEndpoint<?, ?>, ClientTokenVerifier> {

    @Override
    protected String basePath() {
        return ControllerApi.basePath;
    }
}
