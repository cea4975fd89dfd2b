/*
 * Immutable node configuration holding registration, cache settings and UI credentials, with a
 * builder that swaps one part at a time. Each builder step builds a fresh NodeConfig from the
 * previous one, so the instance the builder started from is never changed, and build returns the
 * latest copy. The nested CredentialsBuilder collects users and an access level through a
 * caller-supplied consumer. Those then become the CacheCredentials inside a new NodeSettings.
 */
package com.torronix.buildcache.node.config;

import com.google.common.collect.Lists;
import com.torronix.buildcache.common.operation.AccessLevel;
import com.torronix.buildcache.common.operation.CacheCredentials;
import com.torronix.buildcache.common.operation.CacheUser;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;

import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import javax.validation.Valid;

public final class NodeConfig {
    @Valid
    public final NodeRegistrationSettings registration;
    @Valid
    public final NodeSettings settings;
    @Valid
    public final BuildCacheNodeUiCredentials uiCredentials;

    public NodeConfig(NodeRegistrationSettings registration, NodeSettings settings, BuildCacheNodeUiCredentials uiCredentials) {
        this.registration = registration;
        this.settings = settings;
        this.uiCredentials = uiCredentials;
    }

    /**
     * Seeds a builder with this instance; the builder replaces it with new copies rather than
     * editing it.
     */
    public Builder builder() {
        return new Builder(this);
    }

    /**
     * Defaults carry a null registration, so code reading registration must handle null, as
     * NodeSettingsManagerImpl.applyRegistration does.
     */
    public static NodeConfig defaults() {
        return new NodeConfig(null, NodeSettings.defaults(), new BuildCacheNodeUiCredentials("", ""));
    }

    public static Builder defaultBuilder() {
        return new Builder(NodeConfig.defaults());
    }

    public static final class Builder {

        /**
         * Reassigned on every with-call; build hands back whatever snapshot is held at that
         * moment.
         */
        private NodeConfig config;

        public Builder(NodeConfig config) {
            this.config = config;
        }

        public Builder withRegistration(NodeRegistrationSettings registration) {
            this.config = new NodeConfig(registration, this.config.settings, this.config.uiCredentials);
            return this;
        }

        public Builder withSettings(NodeSettings settings) {
            this.config = new NodeConfig(this.config.registration, settings, this.config.uiCredentials);
            return this;
        }

        public Builder withUiCredentials(BuildCacheNodeUiCredentials uiCredentials) {
            this.config = new NodeConfig(this.config.registration, this.config.settings, uiCredentials);
            return this;
        }

        public Builder withUiLogin(String login, String password) {
            return this.withUiCredentials(new BuildCacheNodeUiCredentials(login, password));
        }

        /**
         * URI.create throws IllegalArgumentException for a malformed controller or node URL,
         * before the builder's config is replaced.
         */
        public Builder withRegistrationSettings(String controllerUrl, String nodeUrl, String key, String secret) {
            NodeRegistrationSettings registrationSettings = new NodeRegistrationSettings(URI.create(controllerUrl), URI.create(nodeUrl), key, secret);
            return this.withRegistration(registrationSettings);
        }

        /**
         * The spec runs against a fresh CredentialsBuilder, so users already in the current
         * settings are not carried over, and the new NodeSettings replaces the current settings
         * wholesale.
         */
        public Builder withSettingsAndCredentials(Long targetSize, Long maxArtifactSize, Consumer<? super CredentialsBuilder> spec) {
            CredentialsBuilder credentialsBuilder = new CredentialsBuilder();
            spec.accept(credentialsBuilder);
            CacheCredentials credentials = credentialsBuilder.build();

            NodeSettings settings = new NodeSettings(targetSize, maxArtifactSize, credentials);
            return this.withSettings(settings);
        }

        /**
         * Keeps the current target and maximum artifact sizes and rebuilds only the credentials;
         * current settings must be non-null or reading targetSize throws NullPointerException.
         */
        public Builder withCacheCredentials(Consumer<? super CredentialsBuilder> spec) {
            return this.withSettingsAndCredentials(this.config.settings.targetSize, this.config.settings.maxArtifactSize, spec);
        }

        public NodeConfig build() {
            return this.config;
        }

        public final class CredentialsBuilder {

            /**
             * Users are kept in call order; repeated logins are not checked here.
             */
            private final List<CacheUser> users = Lists.newArrayList();

            private AccessLevel accessLevel;

            public CredentialsBuilder addUser(String login, String password, AccessLevel accessLevel, String description) {
                users.add(new CacheUser(login, password, accessLevel, description));
                return this;
            }

            public CredentialsBuilder setAccessLevel(AccessLevel accessLevel) {
                this.accessLevel = accessLevel;
                return this;
            }

            /**
             * Example: with no users and no access level the result is CacheCredentials.open();
             * after one addUser call and no setAccessLevel, it holds a null access level and that
             * single user.
             */
            private CacheCredentials build() {
                if (this.accessLevel == null && this.users.isEmpty()) {
                    return CacheCredentials.open();
                } else {
                    return new CacheCredentials(this.accessLevel, this.users);
                }
            }
        }

    }
}
