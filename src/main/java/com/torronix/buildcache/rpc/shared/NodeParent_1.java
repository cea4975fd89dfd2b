/*
 * Holds a parent node's key, secret and address, all required. toString prints the secret in
 * shortened form.
 */
package com.torronix.buildcache.rpc.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import java.net.URI;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Internal
public class NodeParent_1 {
    @NotBlank
    public final String key;

    @NotBlank
    public final String secret;

    @NotNull
    public final URI address;

    @JsonCreator
    public NodeParent_1(
        @JsonProperty("key") String key,
        @JsonProperty("secret") String secret,
        @JsonProperty("address") URI address
    ) {
        this.key = key;
        this.secret = secret;
        this.address = address;
    }

    @Override
    public String toString() {
        return "NodeParent_1{" +
            "key:" + key +
            ", address:" + address +
            ", secret:" + maskedSecret(secret) +
            '}';
    }

    /**
     * Keeps at most the first six characters and appends "...". For example, abcdefgh gives
     * abcdef..., abc gives abc..., and null gives an empty string.
     */
    public static String maskedSecret(String secret) {
        if(secret == null) {
            return "";
        }

        return secret.substring(0, Math.min(secret.length(), 6)) + "...";
    }
}
