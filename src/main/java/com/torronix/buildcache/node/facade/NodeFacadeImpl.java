/*
 * Carries out node actions by delegating to the eviction store for purging and size figures, and
 * to the settings manager for configuration changes. Each setter reads the current settings,
 * replaces one field through a with-method and saves the result, and that save applies it to the
 * running cache.
 */
package com.torronix.buildcache.node.facade;

import com.google.inject.Inject;
import com.torronix.buildcache.common.operation.SetCredentialsCommand;
import com.torronix.buildcache.common.operation.SetMaxArtifactSizeCommand;
import com.torronix.buildcache.common.operation.SetTargetSizeCommand;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.core.store.eviction.EvictionStore;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.ui.CacheStateSnapshot;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

final class NodeFacadeImpl implements NodeFacade {

    private final EvictionStore evictionStore;
    private final NodeSettingsManager settingsManager;

    @Inject
    NodeFacadeImpl(EvictionStore evictionStore, NodeSettingsManager settingsManager) {
        this.evictionStore = evictionStore;
        this.settingsManager = settingsManager;
    }

    @Override
    public Operation clearCache() {
        return evictionStore.purge();
    }

    @Override
    public Operation setTargetSize(SetTargetSizeCommand targetSize) {
        // Only target size changes; the other fields are copied from the settings current at the
        // time of this call.
        return settingsManager.saveSettings(settingsManager.getSettings().withTargetSize(targetSize.targetCacheSize));
    }

    @Override
    public Operation setMaxArtifactSize(SetMaxArtifactSizeCommand maxArtifactSize) {
        // Same pattern as setTargetSize, changing only the maximum artifact size.
        return settingsManager.saveSettings(settingsManager.getSettings().withMaxArtifactSize(maxArtifactSize.maxArtifactSize));
    }

    @Override
    public Operation setCredentials(SetCredentialsCommand credentials) {
        // Credentials from the command replace the current ones entirely rather than being merged.
        return settingsManager.saveSettings(settingsManager.getSettings().withCredentials(credentials.getCacheCredentials()));
    }

    @Override
    public Promise<CacheStateSnapshot> getNodeState() {
        // Settings come from memory and sizes from the eviction store, both read synchronously;
        // Promise.value then wraps the finished snapshot.
        NodeSettings nodeSettings = settingsManager.getSettings();
        CacheStateSnapshot snapshot =
            new CacheStateSnapshot(
                new CacheStateSnapshot.CacheSettings(nodeSettings.targetSize, nodeSettings.maxArtifactSize, nodeSettings.credentials),
                new CacheStateSnapshot.CacheSize(evictionStore.size().itemCount, evictionStore.size().byteCount)
            );
        return Promise.value(snapshot);
    }

}
