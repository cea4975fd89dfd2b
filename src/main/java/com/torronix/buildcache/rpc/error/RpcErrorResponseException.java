package com.torronix.buildcache.rpc.error;

/**
 * An RPC error answer. Thrown by endpoints, which RpcErrorHandler renders as the response, and by
 * the client when it reads such an answer back.
 */
public final class RpcErrorResponseException extends RpcException {

    public final RpcErrorResponse response;

    public RpcErrorResponseException(RpcErrorResponse.Type type, String message) {
        this(RpcErrorResponse.create(type, message));
    }

    public RpcErrorResponseException(RpcErrorResponse response) {
        super(response.getType() + ": " + response.getMessage());
        this.response = response;
    }

    public static boolean isInvalidSession(Throwable throwable) {
        return throwable instanceof RpcErrorResponseException
            && ((RpcErrorResponseException) throwable).response.getType() == RpcErrorResponse.Type.INVALID_SESSION;
    }
}
