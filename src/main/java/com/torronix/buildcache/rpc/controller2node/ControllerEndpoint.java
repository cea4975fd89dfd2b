package com.torronix.buildcache.rpc.controller2node;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

/**
 * Every controller endpoint is rooted here. This literal must equal ControllerApi.basePath, which
 * is declared separately.
 */
abstract class ControllerEndpoint<REQ, RES> extends RpcDescriptor<REQ, RES> {
    ControllerEndpoint(String path) {
        super("cache-node/controller-api", path);
    }
}
