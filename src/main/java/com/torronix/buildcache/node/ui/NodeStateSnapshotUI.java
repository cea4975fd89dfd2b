/*
 * Read-only view of a CacheStateSnapshot, serialised to JSON by the snapshot route. Its getters
 * expose both size limits and the describe sentence, but not the credentials.
 */
package com.torronix.buildcache.node.ui;

import com.torronix.annotations.Internal;

@Internal
public final class NodeStateSnapshotUI {

    private final CacheStateSnapshot snapshot;

    NodeStateSnapshotUI(CacheStateSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public long getTargetCacheSize() {
        return snapshot.settings.targetCacheSize;
    }

    public long getMaxArtifactSize() {
        return snapshot.settings.maxArtifactSize;
    }

    public String getFormattedSizeSnapshot() {
        return snapshot.describe();
    }
}
