/*
 * Checks submitted CSRF values against the current execution's token. A request passes if the form
 * or given value matches, or else if the request header does.
 */
package com.torronix.ratpack.csrf;

import com.google.inject.Singleton;

import java.util.List;

import ratpack.handling.Context;
import ratpack.util.MultiValueMap;

@Singleton
public final class CsrfVerifier {

    public boolean isValidForm(Context ctx, MultiValueMap<String, String> form) {
        List<String> values = form.getAll(CsrfToken.FORM_FIELD_NAME);

        // Exactly one form value is accepted. None, or two copies of the field, fail the form
        // check and fall through to the header.
        boolean validFormToken = values.size() == 1 && isValidToken(values.get(0));
        return validFormToken || isValidHeader(ctx);
    }

    public boolean isValidValue(Context ctx, String value) {
        boolean validFormToken = isValidToken(value);
        return validFormToken || isValidHeader(ctx);
    }

    public boolean isValidToken(String value) {
        // Calling equals on the current token means a null value returns false rather than
        // throwing.
        return CsrfToken.current().token.equals(value);
    }

    public boolean isValidHeader(Context ctx) {
        // A missing header yields false.
        return ctx.header(CsrfToken.HEADER_NAME).map(this::isValidToken).orElse(false);
    }

}
