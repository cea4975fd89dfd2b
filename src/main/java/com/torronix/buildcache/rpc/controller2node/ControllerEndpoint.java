package com.torronix.buildcache.rpc.controller2node;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

/**
 * Every controller endpoint is rooted at ControllerApi.basePath.
 */
abstract class ControllerEndpoint<REQ, RES> extends RpcDescriptor<REQ, RES> {
    ControllerEndpoint(String path) {
        super(ControllerApi.basePath, path);
    }
}
