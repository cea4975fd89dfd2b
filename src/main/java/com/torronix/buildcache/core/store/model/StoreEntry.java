package com.torronix.buildcache.core.store.model;

/**
 * Key and byte size of one cached entry. When the entry is sent, the size becomes its
 * Content-Length header.
 */
public final class StoreEntry {

    public final CacheKey key;

    public final long size;

    /**
     * Creates a new store entry object for the given key and size.
     *
     * @param size the size in bytes of the entry
     */
    public StoreEntry(CacheKey key, long size) {
        this.key = key;
        this.size = size;
    }

    @Override
    public String toString() {
        return "StoreEntry{" +
                "key='" + key + '\'' +
                ", size=" + size +
                '}';
    }
}
