/*
 * Carries an error type and message between an RPC endpoint and its caller. Endpoints build one
 * through create, and the JsonCreator constructor lets the client read one back from a response
 * body. render turns the type into the HTTP status and writes the object as JSON through
 * Codec.DEFAULT.
 */
package com.torronix.buildcache.rpc.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.meta.codec.Codec;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import javax.validation.constraints.NotNull;

import ratpack.handling.Context;
import ratpack.render.Renderable;

/**
 * Body of an RPC error answer: always JSON, with a status other than 200 that follows the type.
 */
@Internal
public final class RpcErrorResponse implements Renderable {

    @Internal
    public enum Type {
        INVALID_REQUEST(HttpResponseStatus.BAD_REQUEST),
        INVALID_SESSION(HttpResponseStatus.FORBIDDEN),
        SERVER_ERROR(HttpResponseStatus.INTERNAL_SERVER_ERROR);

        private final HttpResponseStatus status;

        Type(HttpResponseStatus status) {
            this.status = status;
        }
    }

    @NotNull
    private final Type type;

    private final String message;

    /**
     * The constructor is private, so endpoints go through create, while Jackson calls it with the
     * type and message properties of the body.
     */
    @JsonCreator
    private RpcErrorResponse(@JsonProperty("type") Type type, @JsonProperty("message") String message) {
        this.type = type;
        this.message = message;
    }

    public static RpcErrorResponse create(Type type, String message) {
        return new RpcErrorResponse(type, message);
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void render(Context context) {
        // The buffer is allocated from the context's ByteBufAllocator, and the status is set from
        // the type before the body is sent.
        context.getResponse()
            .status(type.status.code())
            .contentType(HttpHeaderValues.APPLICATION_JSON)
            .send(Codec.DEFAULT.serializeToJsonBuffer(this, context.get(ByteBufAllocator.class)));
    }

    @Override
    public String toString() {
        return "RpcErrorResponse(" + type + ": " + message + ")";
    }
}
