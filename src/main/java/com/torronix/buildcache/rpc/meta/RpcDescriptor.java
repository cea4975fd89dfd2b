package com.torronix.buildcache.rpc.meta;

import com.google.common.reflect.TypeToken;
import com.torronix.buildcache.rpc.event.EventStream;
import com.torronix.buildcache.rpc.event.ResponseBody;

import java.util.Optional;

/**
 * One RPC: where it lives and what it carries. The request and response types are resolved from
 * the concrete subclass's type arguments. A response is plain (encoded by the Codec), a raw stream
 * (ResponseBody) or a server-sent event stream (EventStream).
 */
public abstract class RpcDescriptor<REQ, RES> {

    public final String path;
    public final String fullPath;

    public final TypeToken<REQ> requestType = new TypeToken<REQ>(getClass()) {};
    public final TypeToken<RES> responseType = new TypeToken<RES>(getClass()) {};

    /**
     * Resolved once: the response type is fixed, and these are asked on every call.
     */
    private final boolean rawStream = ResponseBody.TYPE_TOKEN.isSupertypeOf(responseType);
    private final boolean eventStream = EventStream.TYPE_TOKEN.isSupertypeOf(responseType);

    protected RpcDescriptor(String basePath, String path) {
        this.path = path;
        this.fullPath = basePath + "/" + path;
    }

    public boolean isRawStream() {
        return rawStream;
    }

    public boolean isEventStream() {
        return eventStream;
    }

    public boolean isPlain() {
        return !isRawStream() && !isEventStream();
    }

    public Optional<? extends ResponseBody> asRawStream(RES response) {
        return isRawStream() ? Optional.of((ResponseBody) response) : Optional.empty();
    }

    public Optional<? extends EventStream<?>> asEventStream(RES response) {
        return isEventStream() ? Optional.of((EventStream<?>) response) : Optional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + fullPath + ")";
    }
}
