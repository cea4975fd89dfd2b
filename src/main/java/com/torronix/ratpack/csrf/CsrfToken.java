/*
 * Holds one CSRF token value and the names under which clients return it. current reads the token
 * from the current execution's registry, and the registry lookup throws if none is present.
 */
package com.torronix.ratpack.csrf;

import ratpack.exec.Execution;

public final class CsrfToken {

    public static final String FORM_FIELD_NAME = "_csrf_mitigation";
    public static final String HEADER_NAME = "X-Csrf-Mitigation-Token";
    /**
     * The cookie and the header use the same name.
     */
    public static final String COOKIE_NAME = HEADER_NAME;

    public final String token;

    public CsrfToken(String token) {
        this.token = token;
    }

    private String toHtmlInput() {
        // Produces a hidden field named by FORM_FIELD_NAME, which CsrfVerifier.isValidForm reads
        // back on submission.
        return "<input type=\"hidden\" name=\"" + FORM_FIELD_NAME + "\" value=\"" + token + "\"/>";
    }

    public static CsrfToken current() {
        return Execution.current().get(CsrfToken.class);
    }

    public static String currentHtmlInput() {
        return current().toHtmlInput();
    }
}
