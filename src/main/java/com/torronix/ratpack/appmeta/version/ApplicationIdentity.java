package com.torronix.ratpack.appmeta.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.ConfigMarker;
import com.torronix.annotations.Internal;

import ratpack.api.Nullable;

/**
 * The application's version and the text that identifies it to users, bound from the
 * {@code /appId} config section. Without a description, the version stands for it.
 */
@ConfigMarker
@Internal
public final class ApplicationIdentity {

    public final String version;
    public final String description;

    @JsonCreator
    public ApplicationIdentity(@JsonProperty("version") String version, @JsonProperty("description") @Nullable String description) {
        this.version = version;
        this.description = description == null ? version : description;
    }
}
