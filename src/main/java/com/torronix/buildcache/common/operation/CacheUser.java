/*
 * One named user of the cache: username, password, access level and an optional note. It converts
 * to the RPC User_1 form and to PasswordCredentials for the core policy. Its constraints are
 * checked when CacheCredentials cascades validation into each user.
 */
package com.torronix.buildcache.common.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.rpc.shared.User_1;
import com.torronix.ratpack.auth.PasswordCredentials;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Internal
public final class CacheUser {

    @NotNull
    public final AccessLevel level;

    @NotEmpty
    public final String username;

    @NotEmpty
    public final String password;

    /**
     * Carries no constraint, so the note may be null; it still takes part in equals and hashCode.
     */
    public final String note;

    @JsonCreator
    public CacheUser(@JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("level") AccessLevel level, @JsonProperty("note") String note) {
        this.username = username;
        this.password = password;
        this.level = level;
        this.note = note;
    }

    public static CacheUser fromUser(User_1 user) {
        // The RPC level is mapped through AccessLevel.fromRpc, which throws on a null or unhandled
        // level.
        return new CacheUser(
                user.username,
                user.password,
                AccessLevel.fromRpc(user.level),
                user.note);
    }

    public PasswordCredentials toPasswordCredentials() {
        return new PasswordCredentials(username, password);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheUser cacheUser = (CacheUser) o;
        return level == cacheUser.level &&
               Objects.equal(username, cacheUser.username) &&
               Objects.equal(password, cacheUser.password) &&
               Objects.equal(note, cacheUser.note);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(level, username, password, note);
    }

    @Override
    public String toString() {
        // Writes one asterisk per password character, so a password of length 3 shows as ***; a
        // null password throws NullPointerException here.
        return "CacheUser{" + username + ":" + Strings.repeat("*", password.length()) + " (" + level + ") '" + note + "'}";
    }

    public User_1 toUser() {
        return new User_1(username, password, level.toRpcLevel(), note);
    }
}
