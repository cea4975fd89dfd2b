/*
 * One credential entry in AccessControl_1: a non-blank username and password, a required access
 * level, and a free-text note that may be null. AccessControl_1 checks that usernames are unique
 * across its list.
 */
package com.torronix.buildcache.rpc.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Internal
public final class User_1 {

    @NotBlank
    public final String username;
    @NotBlank
    public final String password;

    @NotNull
    public final AccessLevel level;

    public final String note; // optional

    @JsonCreator
    public User_1(
        @JsonProperty("username") String username,
        @JsonProperty("password") String password,
        @JsonProperty("level") AccessLevel level,
        @JsonProperty("note") String note
    ) {
        this.username = username;
        this.password = password;
        this.level = level;
        this.note = note;
    }

}
