/*
 * Declares the Internal Info feature and its configuration, which supplies the URL prefix plus the
 * realm and credentials that SensitiveInfoAuthHandler uses to guard the secure routes.
 */
package com.torronix.ratpack.internalinfo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;
import com.torronix.ratpack.auth.PasswordCredentials;
import com.torronix.ratpack.feature.ConfigFeature;

/**
 * Configurable feature that controls whether the Internal Info endpoint is available and where its path is located.
 */
@ConfigMarker
public interface InternalInfoFeature extends ConfigFeature<InternalInfoFeature.Config> {

    @ConfigMarker
    @Internal
    public final class Config {

        private static final String DEFAULT_REALM = "Internal Info";
        private static final String DEFAULT_PATH = "info";

        public final String path;
        public final String realm;
        public final PasswordCredentials credentials;

        /**
         * Each missing property falls back to a default, so no field is ever null. For example, a
         * config with only credentials set gets path info and realm Internal Info, and a config
         * without credentials gets PasswordCredentials.empty().
         */
        public Config(
            @JsonProperty("path") String path,
            @JsonProperty("realm") String realm,
            @JsonProperty("credentials") PasswordCredentials credentials
        ) {
            this.path = MoreObjects.firstNonNull(path, DEFAULT_PATH);
            this.realm = MoreObjects.firstNonNull(realm, DEFAULT_REALM);
            this.credentials = credentials == null ? PasswordCredentials.empty() : credentials;
        }
    }
}
