package com.torronix.buildcache.common.settings;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

/**
 * Interface for persisting {@link NodeSettings}.
 * Implementations may declare service dependencies with {@link ratpack.service.DependsOn}.
 *
 * @see NodeSettingsStore
 */
public interface NodeSettingsPersister {

    /**
     * Load settings.
     */
    Promise<NodeSettings> loadSettings();

    /**
     * Store settings.
     */
    Operation storeSettings(NodeSettings data);

}
