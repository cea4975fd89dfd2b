/*
 * Looks up the JSON config node that holds one feature's control setting.
 */
package com.torronix.ratpack.feature;

import com.fasterxml.jackson.databind.JsonNode;

public interface ConfigSource {

    JsonNode rootConfig(Class<? extends Feature> feature);

}
