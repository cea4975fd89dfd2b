package com.torronix.buildcache.rpc.meta.server;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

import javax.annotation.Nullable;

import ratpack.exec.Promise;
import ratpack.handling.Context;

public abstract class RpcEndpoint<REQ, RES, SES> {

    public final RpcDescriptor<REQ, RES> descriptor;

    protected RpcEndpoint(RpcDescriptor<REQ, RES> descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Whether a call must carry a valid session token. True unless a subclass overrides it.
     */
    public boolean requiresSession() {
        return true;
    }

    public final String path() {
        return descriptor.path;
    }

    /**
     * The session may be null, so implementations must handle calls that arrive without one.
     */
    public abstract Promise<RES> handle(Context context, REQ request, @Nullable SES session);
}
