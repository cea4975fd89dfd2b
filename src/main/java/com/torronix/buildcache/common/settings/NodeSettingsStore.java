/*
 * Reads and writes node settings, and offers a combined read-modify-save operation.
 */
package com.torronix.buildcache.common.settings;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Function;

public interface NodeSettingsStore {

    NodeSettings getSettings();

    Operation saveSettings(NodeSettings settings);

    default Operation updateSettings(Function<NodeSettings, NodeSettings> update) {
        // If the update function throws, the save is skipped and the operation fails.
        return Promise.sync(this::getSettings)
            .map(update)
            .nextOp(this::saveSettings)
            .operation();
    }
}
