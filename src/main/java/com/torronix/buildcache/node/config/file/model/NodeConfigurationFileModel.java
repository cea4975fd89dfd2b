/*
 * Jackson binding model for the node configuration file, whose jjschema Attributes annotations
 * also describe the file's JSON schema. The top-level object nests a registration with the server,
 * cache settings with size limits and user credentials, UI login credentials, and a version
 * number. Rules such as required, minimum, uri format, uniqueItems and additionalProperties apply
 * only when a file is checked against the schema. The constructors store what they receive, except
 * that the cache settings fill in missing sizes and credentials and each cache user turns a
 * missing note into an empty string.
 */
package com.torronix.buildcache.node.config.file.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.reinert.jjschema.Attributes;
import com.google.common.base.MoreObjects;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.common.operation.AccessLevel;

import java.util.Collections;
import java.util.List;

/**
 * additionalProperties=false makes the generated schema reject any top-level key other than
 * version, registration, cache and uiAccess.
 */
@Internal
@Attributes(title = "node-configuration", description = "The configuration format for build cache nodes", additionalProperties = false)
public final class NodeConfigurationFileModel {

    /**
     * Both the schema minimum and maximum for version use this, so only 1 validates.
     */
    public static final int VERSION_NUM = 1;

    /**
     * Null when the file has no registration block; neither constructor checks it.
     */
    @Attributes(description = "The registration details to connect to Acme Hub")
    public final NodeRegistration registration;

    /**
     * Null when the cache block is absent, because the size and credential defaults apply only
     * once a cache object is built.
     */
    @Attributes(description = "The cache settings")
    public final NodeSettings cache;

    /**
     * Not marked required, so a file without UI credentials validates and leaves this null.
     */
    @Attributes(description = "The credentials for securing the UI")
    public final UiSettings uiAccess;

    /**
     * Boxed, so code reading the model can tell an absent version from an explicit 0.
     */
    @Attributes(required = true, description = "The version of the config file", minimum = VERSION_NUM, maximum = VERSION_NUM)
    public final Integer version;

    /**
     * Used by Jackson. The version is stored as given, so a missing version stays null here;
     * required=true takes effect only in the schema.
     */
    @JsonCreator
    public NodeConfigurationFileModel(@JsonProperty("version") Integer version,
                                      @JsonProperty("registration") NodeRegistration registration,
                                      @JsonProperty("cache") NodeSettings cache,
                                      @JsonProperty("uiAccess") UiSettings uiAccess) {
        this.version = version;
        this.registration = registration;
        this.cache = cache;
        this.uiAccess = uiAccess;
    }

    /**
     * For building a model in code; always stamps the current version.
     */
    public NodeConfigurationFileModel(NodeRegistration registration,
                                      NodeSettings cache,
                                      UiSettings uiAccess) {
        // VERSION_NUM is the only value the schema's minimum and maximum allow, so a model built
        // here carries a version that passes.
        this.version = VERSION_NUM;
        this.registration = registration;
        this.cache = cache;
        this.uiAccess = uiAccess;
    }

    /**
     * The getters return the fields unchanged, including any nulls left by binding.
     */
    public NodeRegistration getRegistration() {
        return registration;
    }

    public NodeSettings getCache() {
        return cache;
    }

    public UiSettings getUiAccess() {
        return uiAccess;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Registration with the server: the server's and this node's addresses plus the node's key and
     * secret, all kept as plain strings.
     */
    @Internal
    @Attributes(additionalProperties = false)
    public static final class NodeRegistration {
        /**
         * format=uri is a schema check only; the value is never parsed into a URI here.
         */
        @Attributes(required = true, description = "The URI of the Acme Hub instance", format = "uri")
        public final String serverAddress;

        /**
         * Same uri rule as serverAddress; stored as the raw string.
         */
        @Attributes(required = true, description = "The URI of this build cache node", format = "uri")
        public final String nodeAddress;

        @Attributes(required = true, description = "The key of the node (can be found on the nodes screen of Acme Hub)")
        public final String key;

        @Attributes(required = true, description = "The secret of the node (can be found on the nodes screen of Acme Hub)")
        public final String secret;

        /**
         * Required marks apply to the schema only; this constructor accepts nulls for any of the
         * four fields.
         */
        public NodeRegistration(@JsonProperty("serverAddress") String serverAddress,
                                @JsonProperty("nodeAddress") String nodeAddress,
                                @JsonProperty("key") String key,
                                @JsonProperty("secret") String secret) {
            this.serverAddress = serverAddress;
            this.nodeAddress = nodeAddress;
            this.key = key;
            this.secret = secret;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public String getNodeAddress() {
            return nodeAddress;
        }

        public String getKey() {
            return key;
        }

        public String getSecret() {
            return secret;
        }
    }

    /**
     * Cache limits in megabytes plus cache access rules; unlike the registration and UI settings,
     * its constructor fills a default for each absent field.
     */
    @Internal
    @Attributes(description = "Settings around cache size and access", additionalProperties = false)
    public static final class NodeSettings {
        /**
         * minimum=1 is a schema rule; the constructor accepts zero or negative values.
         */
        @Attributes(description = "The total available size of the cache in MB", minimum = 1)
        public final Long targetSize;

        /**
         * As with targetSize, minimum=1 holds only in the schema.
         */
        @Attributes(description = "The maximum size of a single artifact in the cache in MB", minimum = 1)
        public final Long maxArtifactSize;

        /**
         * Never null after construction, though its own fields can be null when the block is
         * present but incomplete.
         */
        @Attributes(description = "The credentials for reading and writing to the cache", additionalProperties = false)
        public final NodeCacheCredentials credentials;

        @JsonCreator
        public NodeSettings(@JsonProperty("targetSize") Long targetSize,
                            @JsonProperty("maxArtifactSize") Long maxArtifactSize,
                            @JsonProperty("credentials") NodeCacheCredentials credentials) {
            // Absent sizes take defaults: 10,000 MB for the target size and 100 MB per artifact.
            this.targetSize = MoreObjects.firstNonNull(targetSize, 10_000L);
            // An explicit JSON null is treated the same as an absent key, since both reach the
            // constructor as null.
            this.maxArtifactSize = MoreObjects.firstNonNull(maxArtifactSize, 100L);
            // Missing credentials mean anonymous read-write access and no users.
            this.credentials = MoreObjects.firstNonNull(credentials, NodeCacheCredentials.defaultCredentials());
        }

        /**
         * Unboxing here cannot throw, because the constructor never leaves either size null.
         */
        public long getTargetSize() {
            return targetSize;
        }

        /**
         * Returns the defaulted value, 100 when the key was absent.
         */
        public long getMaxArtifactSize() {
            return maxArtifactSize;
        }

        public NodeCacheCredentials getCredentials() {
            return credentials;
        }

        /**
         * An anonymous access level plus a list of named users, each with its own level.
         */
        @Internal
        @Attributes(description = "These credentials are used to restrict access to the build cache")
        public static final class NodeCacheCredentials {
            @Attributes(description = "The level of the access for anonymous users", additionalProperties = false)
            public final AccessLevel anonymousLevel;

            /**
             * Uniqueness is checked by the schema, not by this class.
             */
            @Attributes(uniqueItems = true, description = "The users of the cache and their access level")
            public final List<NodeCacheUser> users;

            @JsonCreator
            public NodeCacheCredentials(@JsonProperty("anonymousLevel") AccessLevel anonymousLevel,
                                        @JsonProperty("users") List<NodeCacheUser> users) {
                // Nothing is defaulted here. An explicit credentials object without anonymousLevel
                // or users leaves that field null, unlike the defaultCredentials case.
                this.anonymousLevel = anonymousLevel;
                // Stores the given list itself, so later changes to that list show through
                // getUsers.
                this.users = users;
            }

            /**
             * Builds a new object on each call, each holding the shared immutable empty list from
             * Collections.emptyList.
             */
            static NodeCacheCredentials defaultCredentials() {
                // Used only when the whole credentials block is absent.
                return new NodeCacheCredentials(AccessLevel.READWRITE, Collections.emptyList());
            }

            public AccessLevel getAnonymousLevel() {
                return anonymousLevel;
            }

            /**
             * Returns null when the credentials block is present but has no users key.
             */
            public List<NodeCacheUser> getUsers() {
                return users;
            }

            /**
             * One named cache user; the schema requires level, username and password but not note.
             */
            @Internal
            @Attributes(description = "A user of the build cache", additionalProperties = false)
            public static final class NodeCacheUser {
                /**
                 * The fields are private, but Jackson binds them through the constructor
                 * parameters.
                 */
                @Attributes(required = true, description = "The level of the access for the build cache user")
                private final AccessLevel level;

                @Attributes(required = true, description = "The username of the user")
                private final String username;

                @Attributes(required = true, description = "The password of the user")
                private final String password;

                @Attributes(description = "Some optional free text")
                private final String note;

                /**
                 * Jackson matches parameters by property name, so the order of keys in the file
                 * does not matter.
                 */
                @JsonCreator
                public NodeCacheUser(@JsonProperty("username") String username,
                                     @JsonProperty("password") String password,
                                     @JsonProperty("level") AccessLevel level,
                                     @JsonProperty("note") String note) {
                    this.username = username;
                    this.password = password;
                    this.level = level;
                    // An absent note becomes an empty string; the other fields may stay null.
                    this.note = MoreObjects.firstNonNull(note, "");
                }

                /**
                 * These getters are the only way to read the private fields from outside the
                 * class.
                 */
                public AccessLevel getLevel() {
                    return level;
                }

                public String getUsername() {
                    return username;
                }

                public String getPassword() {
                    return password;
                }

                public String getNote() {
                    return note;
                }
            }
        }
    }

    /**
     * Login for the node's web UI, separate from the cache users and their access levels.
     */
    @Internal
    @Attributes(description = "These credentials are used to restrict access to the build cache node UI", additionalProperties = false)
    public static final class UiSettings {
        @Attributes(required = true, description = "The username for securing the cache node UI")
        public final String username;

        @Attributes(required = true, description = "The password for securing the cache node UI")
        public final String password;

        /**
         * No null checks here; both fields are required only in the schema.
         */
        public UiSettings(@JsonProperty("username") String username,
                          @JsonProperty("password") String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Returns the stored value, which is null when the file omits the username.
         */
        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
