/*
 * Reads each feature's setting from the server's root config node at "/feature/" plus the key from
 * Feature.featureKey.
 */
package com.torronix.ratpack.feature;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.server.ServerConfig;

@Singleton
final class ServerConfigSource implements ConfigSource {

    private final ServerConfig serverConfig;

    @Inject
    public ServerConfigSource(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public JsonNode rootConfig(Class<? extends Feature> feature) {
        // Jackson's at returns a missing node rather than null when the path is absent.
        return serverConfig.getRootNode().at("/feature/" + Feature.featureKey(feature));
    }
}
