/*
 * Holds a store's entries with a total size and a checksum string, all stored as passed in.
 */
package com.torronix.buildcache.core.store.model;

import java.util.List;

public final class StoreListing {

    public final List<StoreEntry> entries;

    public final long totalSize;

    public final String checksum;

    /**
     * size is taken as given; the constructor does not sum the entries' sizes.
     */
    public StoreListing(List<StoreEntry> entries, long size, String checksum) {
        this.entries = entries;
        this.totalSize = size;
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        // Prints only the entry count and size, leaving out the entries and the checksum.
        return "StoreListing{" +
                "count=" + entries.size() +
                ", size=" + totalSize +
                '}';
    }
}
