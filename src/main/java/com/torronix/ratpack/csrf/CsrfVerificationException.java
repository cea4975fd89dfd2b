package com.torronix.ratpack.csrf;

import io.netty.handler.codec.http.HttpResponseStatus;

import ratpack.http.ClientErrorException;

/**
 * Represents that a CSRF token verification error has occurred.
 */
public final class CsrfVerificationException extends ClientErrorException {
    /**
     * The message is fixed and includes no token values.
     */
    public CsrfVerificationException() {
        super("CSRF token verification");
    }

    /**
     * Verification failures are reported as HTTP 400 Bad Request.
     */
    @Override
    public int getClientErrorCode() {
        return HttpResponseStatus.BAD_REQUEST.code();
    }
}
