/*
 * Immutable holder for a node's registration: the controller's URI, the node's own URI, and a key
 * and secret. The annotated constructor binds each value from the JSON or form property of the
 * same name. The validation annotations require both URIs to be present and both strings to be
 * non-empty.
 */
package com.torronix.buildcache.node.registration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import java.net.URI;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Internal
public final class NodeRegistrationSettings {
    @NotNull public final URI controllerAddress;
    @NotNull public final URI address;
    @NotEmpty public final String key;
    @NotEmpty public final String secret;

    public NodeRegistrationSettings(@JsonProperty("controllerAddress") URI controllerAddress,
                                    @JsonProperty("address") URI address,
                                    @JsonProperty("key") String key,
                                    @JsonProperty("secret") String secret) {
        this.controllerAddress = controllerAddress;
        this.address = address;
        this.key = key;
        this.secret = secret;
    }
}
