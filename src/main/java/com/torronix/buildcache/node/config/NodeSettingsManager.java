/*
 * Extends the shared node settings store with reads of registration settings and UI login
 * credentials, plus an asynchronous operation that replaces the registration.
 */
package com.torronix.buildcache.node.config;

import com.torronix.buildcache.common.settings.NodeSettingsStore;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;

import ratpack.exec.Operation;

public interface NodeSettingsManager extends NodeSettingsStore {

    NodeRegistrationSettings getRegistrationSettings();

    Operation updateRegistration(NodeRegistrationSettings registration);

    BuildCacheNodeUiCredentials getUiCredentials();

}
