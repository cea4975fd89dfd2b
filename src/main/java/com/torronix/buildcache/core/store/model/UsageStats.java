/*
 * Holds an item count and a byte count, stored exactly as passed in.
 */
package com.torronix.buildcache.core.store.model;

public final class UsageStats {

    public final long itemCount;

    public final long byteCount;

    public UsageStats(long items, long bytes) {
        this.itemCount = items;
        this.byteCount = bytes;
    }

}
