/*
 * Lookup that returns an optional map of string-keyed values for a given name.
 */
package com.torronix.ratpack.caching;

import java.util.Map;
import java.util.Optional;

public interface MetadataSource {

    Optional<Map<String, Object>> findMetadata(String name);

}
