/*
 * Describes the initiate-purge RPC; both request and response carry no fields, so the call holds
 * no data beyond itself.
 */
package com.torronix.buildcache.rpc.controller2node;

import com.torronix.annotations.Internal;

@Internal
public final class InitiatePurge_1 extends ControllerEndpoint<InitiatePurge_1.Request, InitiatePurge_1.Response> {
    InitiatePurge_1() {
        super("initiate-purge/v1");
    }

    @Internal
    public static final class Request {

    }

    @Internal
    public static final class Response {

    }

}
