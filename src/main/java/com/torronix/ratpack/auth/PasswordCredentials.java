package com.torronix.ratpack.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

/**
 * A username and password. Either may be null or empty.
 */
public class PasswordCredentials {

    private static final PasswordCredentials EMPTY = new PasswordCredentials("", "");

    private final String username;
    private final String password;

    @JsonCreator
    public PasswordCredentials(@JsonProperty("username") String username, @JsonProperty("password") String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * No username and no password.
     */
    public static PasswordCredentials empty() {
        return EMPTY;
    }

    /**
     * The credentials in place when none are configured: no username and no password.
     */
    public static PasswordCredentials defaults() {
        return EMPTY;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Neither a username nor a password.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password);
    }

    /**
     * Only one of username and password.
     */
    @JsonIgnore
    public boolean isPartial() {
        return Strings.isNullOrEmpty(username) != Strings.isNullOrEmpty(password);
    }

    /**
     * The same username and password as {@link #defaults()}.
     */
    @JsonIgnore
    public boolean isDefault() {
        return matches(defaults());
    }

    /**
     * Same username and same password. The passwords are compared in time that does not depend on
     * where they differ.
     */
    public boolean matches(PasswordCredentials other) {
        return other != null
            && Objects.equals(username, other.username)
            && (password == null ? other.password == null
                : other.password != null && MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), other.password.getBytes(StandardCharsets.UTF_8)));
    }
}
