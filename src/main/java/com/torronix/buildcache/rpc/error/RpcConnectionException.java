package com.torronix.buildcache.rpc.error;

import com.google.common.base.Throwables;

import io.netty.handler.codec.PrematureChannelClosureException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import ratpack.http.client.HttpClientReadTimeoutException;

/**
 * The remote end could not be reached or stopped answering: refused or timed out connections,
 * unknown hosts, read timeouts and connections closed before the response arrived.
 */
public final class RpcConnectionException extends RpcException {

    public RpcConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * True when the throwable, or any of its causes, is a network failure rather than an answer
     * from the remote end.
     */
    public static boolean isConnectionFailure(Throwable throwable) {
        for (Throwable t : Throwables.getCausalChain(throwable)) {
            if (t instanceof RpcConnectionException
                || t instanceof ConnectException
                || t instanceof UnknownHostException
                || t instanceof SocketException
                || t instanceof ClosedChannelException
                || t instanceof PrematureChannelClosureException
                || t instanceof HttpClientReadTimeoutException) {
                return true;
            }
        }
        return false;
    }
}
