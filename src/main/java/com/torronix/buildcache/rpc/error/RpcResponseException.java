package com.torronix.buildcache.rpc.error;

/**
 * The remote end answered with a status other than 200 and no RPC error body, so it is probably
 * not the expected server.
 */
public final class RpcResponseException extends RpcException {

    public RpcResponseException(String message) {
        super(message);
    }
}
