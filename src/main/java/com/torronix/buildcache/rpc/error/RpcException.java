package com.torronix.buildcache.rpc.error;

/**
 * Base of the failures an RPC call reports. Every subclass carries a non-null message.
 */
public class RpcException extends RuntimeException {

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
