/*
 * Immutable version-1 settings record holding two size limits and two credential pairs. Jackson
 * builds it through the JsonCreator constructor, and bean validation constraints check the values.
 * The with methods return a copy with one part replaced. UsernameAndPassword converts between
 * PasswordCredentials and a plain username and password pair for JSON.
 */
package com.torronix.buildcache.common.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.auth.PasswordCredentials;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@Internal
public final class NodeSettingsV1 {

    /**
     * One shared pair built from PasswordCredentials.defaults(). defaults() uses it for both the
     * primary and the alternate slot.
     */
    private static final UsernameAndPassword DEFAULT_CREDENTIALS = new UsernameAndPassword(PasswordCredentials.defaults());

    @Min(1)
    @NotNull
    public final long targetSize;

    @Min(1)
    @NotNull
    public final long maxArtifactSize;

    @NotNull
    public final UsernameAndPassword primary;

    @NotNull
    public final UsernameAndPassword alternate;

    @JsonCreator
    @VisibleForTesting
    public NodeSettingsV1(
        @JsonProperty("targetSize") long targetSize,
        @JsonProperty("maxArtifactSize") long maxArtifactSize,
        @JsonProperty("primary") UsernameAndPassword primary,
        @JsonProperty("alternate") UsernameAndPassword alternate
    ) {
        this.targetSize = targetSize;
        this.maxArtifactSize = maxArtifactSize;
        this.primary = primary;
        this.alternate = alternate;
    }

    @VisibleForTesting
    public static NodeSettingsV1 defaults() {
        // The defaults are a target size of 1024, a maximum artifact size of 100, and the default
        // credentials in both slots.
        return new NodeSettingsV1(
            1024,
            100,
            DEFAULT_CREDENTIALS,
            DEFAULT_CREDENTIALS
        );
    }

    @SuppressWarnings("unused")
    public NodeSettingsV1 withTargetSize(long targetSize) {
        return new NodeSettingsV1(
            targetSize,
            maxArtifactSize,
            primary,
            alternate
        );
    }

    @SuppressWarnings("unused")
    public NodeSettingsV1 withMaxArtifactSize(long maxArtifactSize) {
        return new NodeSettingsV1(
            targetSize,
            maxArtifactSize,
            primary,
            alternate
        );
    }

    /**
     * Each credential is wrapped in a new pair. A null argument throws NullPointerException,
     * because the private constructor calls its getters.
     */
    public NodeSettingsV1 withCredentials(PasswordCredentials primary, PasswordCredentials alternate) {
        return new NodeSettingsV1(
            targetSize,
            maxArtifactSize,
            new UsernameAndPassword(primary),
            new UsernameAndPassword(alternate)
        );
    }

    /**
     * A plain username and password pair, kept so credentials can be written to and read from
     * JSON.
     */
    @Internal
    public static class UsernameAndPassword {

        public final String username;
        public final String password;

        /**
         * Copies the username and password out of the credentials. toPasswordCredentials rebuilds
         * an equivalent object from them.
         */
        private UsernameAndPassword(PasswordCredentials passwordCredentials) {
            this.username = passwordCredentials.getUsername();
            this.password = passwordCredentials.getPassword();
        }

        @JsonCreator
        @VisibleForTesting
        public UsernameAndPassword(
            @JsonProperty("username") String username,
            @JsonProperty("password") String password
        ) {
            this.username = username;
            this.password = password;
        }

        public PasswordCredentials toPasswordCredentials() {
            return new PasswordCredentials(username, password);
        }
    }
}
