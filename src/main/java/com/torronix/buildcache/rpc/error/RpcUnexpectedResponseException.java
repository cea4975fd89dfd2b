package com.torronix.buildcache.rpc.error;

/**
 * The remote end answered 200, but the body could not be read as the response the call expects.
 */
public final class RpcUnexpectedResponseException extends RpcException {

    public RpcUnexpectedResponseException(String message) {
        super(message);
    }

    public RpcUnexpectedResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
