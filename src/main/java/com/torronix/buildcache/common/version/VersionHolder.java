package com.torronix.buildcache.common.version;

/**
 * Wraps a node version in a holder.
 */
public final class VersionHolder {

    private final NodeVersion version;

    /**
     * No null check is made; whatever is passed is returned unchanged.
     */
    public VersionHolder(NodeVersion version) {
        this.version = version;
    }

    public NodeVersion getVersion() {
        return version;
    }
}
