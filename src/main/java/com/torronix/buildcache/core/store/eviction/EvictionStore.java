package com.torronix.buildcache.core.store.eviction;

import com.torronix.buildcache.core.store.model.UsageStats;

import ratpack.exec.Operation;

/**
 * Current usage, a byte target for eviction, and removal of every entry.
 */
public interface EvictionStore {
    UsageStats size();
    void setTargetSize(long targetSize);
    Operation purge();
}
