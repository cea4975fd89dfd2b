/*
 * Copies a PasswordCredentials' username and password into a Serializable holder that can be
 * stored, and rebuilds a PasswordCredentials from those two fields.
 */
package com.torronix.ratpack.auth;

import java.io.Serializable;

/**
 * Credentials in a form that can be kept in the session.
 */
public final class SerializedPasswordCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;

    public SerializedPasswordCredentials(PasswordCredentials credentials) {
        this.username = credentials.getUsername();
        this.password = credentials.getPassword();
    }

    /**
     * Each call returns a fresh instance.
     */
    public PasswordCredentials toPasswordCredentials() {
        return new PasswordCredentials(username, password);
    }
}
