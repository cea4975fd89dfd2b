package com.torronix.buildcache.common.settings;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

/**
 * Interface for persisting {@link NodeSettings_2}.
 * Implementations may declare service dependencies with {@link ratpack.service.DependsOn}.
 *
 * @see NodeSettingsStore
 */
public interface NodeSettingsPersister {

    /**
     * Load settings.
     */
    Promise<NodeSettings_2> loadSettings();

    /**
     * Store settings.
     */
    Operation storeSettings(NodeSettings_2 data);

}
