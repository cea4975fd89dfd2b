/*
 * A client error that reports HTTP 422 when form input cannot be parsed, converted or validated.
 * validatingFunction rethrows wrapped validation causes so Validator's handling receives the
 * original ConstraintViolationException.
 */
package com.torronix.ratpack.form;

import com.torronix.ratpack.validation.Validator;

import io.netty.handler.codec.http.HttpResponseStatus;

import javax.validation.ConstraintViolationException;

import ratpack.exec.Promise;
import ratpack.func.Function;
import ratpack.handling.Context;
import ratpack.http.ClientErrorException;

public final class UnprocessableEntityException extends ClientErrorException {

    /**
     * Package-private, so only the binding code in this package creates it.
     */
    UnprocessableEntityException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getClientErrorCode() {
        return HttpResponseStatus.UNPROCESSABLE_ENTITY.code();
    }

    public static <T> Function<Promise<T>, Promise<T>> validatingFunction(Context ctx) {
        // The unwrapping is attached before Validator's function is applied, so that function sees
        // the unwrapped cause.
        return (inPromise) ->
            inPromise.onError(UnprocessableEntityException.class, e -> {
                if (e.getCause() instanceof ConstraintViolationException) {
                    throw (ConstraintViolationException) e.getCause();
                } else {
                    throw e;
                }
            }).apply(Validator.validatingFunction(ctx));
    }
}
