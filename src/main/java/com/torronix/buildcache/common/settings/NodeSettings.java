/*
 * Immutable settings value holding the cache size limits and the access credentials, built by
 * Jackson through the annotated constructor and checked by bean-validation constraints. Changes go
 * through the with methods, each returning a new instance that reuses the unchanged fields, and
 * instances compare by value.
 */
package com.torronix.buildcache.common.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.torronix.annotations.Internal;
import com.torronix.buildcache.common.operation.CacheCredentials;
import com.torronix.ratpack.validation.ValidationGroupSequence;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.groups.ConvertGroup;

/**
 * Current settings shape. NodeSettingsService reads both sizes as megabytes.
 */
@Internal
public final class NodeSettings {

    @VisibleForTesting
    public static final int DEFAULT_TARGET_SIZE_MB = 10000;

    @VisibleForTesting
    public static final int DEFAULT_MAX_ARTIFACT_SIZE_MB = 100;

    /**
     * The constructor accepts any long; zero or a negative size is rejected only when the object
     * is validated.
     */
    @Min(1)
    @NotNull
    public final long targetSize;

    @Min(1)
    @NotNull
    public final long maxArtifactSize;

    /**
     * Validation cascades into the credentials and runs their constraints under
     * ValidationGroupSequence.
     */
    @Valid
    @ConvertGroup(to = ValidationGroupSequence.class)
    @NotNull
    public final CacheCredentials credentials;

    /**
     * With Jackson's default settings, a missing size binds as 0 and missing credentials bind as
     * null, and validation then rejects both.
     */
    @JsonCreator
    @VisibleForTesting
    public NodeSettings(
        @JsonProperty("targetSize") long targetSize,
        @JsonProperty("maxArtifactSize") long maxArtifactSize,
        @JsonProperty("credentials") CacheCredentials credentials
    ) {
        this.targetSize = targetSize;
        this.maxArtifactSize = maxArtifactSize;
        this.credentials = credentials;
    }

    @VisibleForTesting
    public static NodeSettings defaults() {
        // 10000 MB target size, 100 MB maximum artifact size, and open credentials.
        return new NodeSettings(
            DEFAULT_TARGET_SIZE_MB,
            DEFAULT_MAX_ARTIFACT_SIZE_MB,
            CacheCredentials.open()
        );
    }

    /**
     * Returns a copy with only the target size replaced; the copy is not validated, so a value of
     * 0 is kept.
     */
    @SuppressWarnings("unused")
    public NodeSettings withTargetSize(long targetSize) {
        return new NodeSettings(
            targetSize,
            maxArtifactSize,
            credentials
        );
    }

    @SuppressWarnings("unused")
    public NodeSettings withMaxArtifactSize(long maxArtifactSize) {
        return new NodeSettings(
            targetSize,
            maxArtifactSize,
            credentials
        );
    }

    /**
     * Stores the argument as given, so passing null yields an instance whose equals and hashCode
     * throw.
     */
    public NodeSettings withCredentials(CacheCredentials credentials) {
        return new NodeSettings(
            targetSize,
            maxArtifactSize,
            credentials
        );
    }

    /**
     * Equality requires the exact same class. A null credentials field throws a
     * NullPointerException here and in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        // The identity check returns before credentials is touched, so comparing an instance with
        // itself works even when credentials is null.
        if (this == obj) {
            return true;
        } else if (obj != null && getClass() == obj.getClass()) {
            NodeSettings that = (NodeSettings) obj;
            return targetSize == that.targetSize &&
                maxArtifactSize == that.maxArtifactSize &&
                credentials.equals(that.credentials);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // This folds each long into an int as Long.hashCode does. For example, 10000 has no high
        // bits, so it hashes to 10000.
        int result = (int) (targetSize ^ (targetSize >>> 32));
        // Multiplying by 31 before adding the next field makes order matter: sizes 1 and 2 reach
        // 1*31+2=33 before credentials are mixed in, while swapped they reach 2*31+1=63.
        result = 31 * result + (int) (maxArtifactSize ^ (maxArtifactSize >>> 32));
        result = 31 * result + credentials.hashCode();
        return result;
    }
}
