package com.torronix.buildcache.common.settings;

import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.func.Function;

public interface NodeSettingsStore {

    NodeSettings_2 getSettings();

    Operation saveSettings(NodeSettings_2 settings);

    /**
     * Reads, transforms and saves, so the result is validated before it is stored. Before the
     * first load, update receives null.
     */
    default Operation updateSettings(Function<NodeSettings_2, NodeSettings_2> update) {
        return Promise.sync(this::getSettings)
            .map(update)
            .nextOp(this::saveSettings)
            .operation();
    }
}
