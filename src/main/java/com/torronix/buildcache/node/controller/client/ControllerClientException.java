/*
 * Unchecked exception for failed controller client calls; it captures no stack trace, so a single
 * shared instance costs nothing to throw.
 */
package com.torronix.buildcache.node.controller.client;

public final class ControllerClientException extends RuntimeException {

    ControllerClientException(String message) {
        super(message);
    }

    ControllerClientException(String message, Throwable cause) {
        super(message, cause);
    }


    @Override
    public synchronized Throwable fillInStackTrace() {
        // no stack trace is captured
        return this;
    }
}
