/*
 * Pairs a node's cache settings with its current size and turns that size into a display sentence;
 * both nested types are plain immutable value holders.
 */
package com.torronix.buildcache.node.ui;

import com.torronix.buildcache.common.backoff.ByteFormatter;
import com.torronix.buildcache.common.operation.CacheCredentials;

public final class CacheStateSnapshot {

    public static final String EMPTY_MESSAGE = "The cache is empty.";

    public final CacheSettings settings;
    public final CacheSize size;

    public CacheStateSnapshot(CacheSettings settings, CacheSize size) {
        this.settings = settings;
        this.size = size;
    }

    /**
     * Chooses the message by entry count: zero gives EMPTY_MESSAGE, one uses "item", and any other
     * count uses "items". The byte count is formatted by ByteFormatter. For example, 3 entries
     * gives "The cache contains 3 items at " followed by the formatted size and a period.
     */
    public String describe() {
        if (size.numEntries == 0) {
            return EMPTY_MESSAGE;
        }
        return "The cache contains " + size.numEntries + " " + (size.numEntries == 1 ? "item": "items") + " at " + ByteFormatter.format(size.numBytes) + ".";
    }

    public final static class CacheSize {

        public final long numEntries;
        public final long numBytes;

        public CacheSize(long numEntries, long numBytes) {
            this.numEntries = numEntries;
            this.numBytes = numBytes;
        }

    }

    public final static class CacheSettings {

        /**
         * The limits are kept as raw longs with no unit conversion in this class.
         */
        public final long targetCacheSize;
        public final long maxArtifactSize;
        public final CacheCredentials credentials;

        public CacheSettings(long targetCacheSize, long maxArtifactSize, CacheCredentials credentials) {
            this.targetCacheSize = targetCacheSize;
            this.maxArtifactSize = maxArtifactSize;
            this.credentials = credentials;
        }
    }

}
