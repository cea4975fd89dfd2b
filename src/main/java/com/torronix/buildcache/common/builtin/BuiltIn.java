/*
 * Fixed identity for the built-in node: version 4.0, parsed once when the class loads, plus a
 * display name and key.
 */
package com.torronix.buildcache.common.builtin;

import com.torronix.buildcache.common.version.NodeVersion;

public final class BuiltIn {

    public static final NodeVersion version = NodeVersion.parse("4.0");
    public static final String displayName = "Built-in";
    public static final String key = "built-in";

    private BuiltIn() {
    }
}
