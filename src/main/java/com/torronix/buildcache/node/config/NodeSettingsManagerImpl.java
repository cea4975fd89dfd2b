/*
 * Keeps the node's current configuration in memory and pushes its parts into the running cache and
 * the controller client. On start it loads the stored config, then applies access policy, eviction
 * target size and artifact size limit, and signs in to the controller when a registration exists.
 * Updates go through writeUpdate, which builds a modified copy under a write lock and persists it.
 * Only after a successful save does it replace the in-memory config and apply the changed part.
 * Getters read the held config directly, without taking the lock.
 */
package com.torronix.buildcache.node.config;

import com.google.inject.Singleton;
import com.torronix.buildcache.common.backoff.ByteFormatter;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.core.access.CacheConfig;
import com.torronix.buildcache.core.store.eviction.EvictionStore;
import com.torronix.buildcache.node.controller.client.ControllerClient;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.node.ui.BuildCacheNodeUiCredentials;
import com.torronix.ratpack.concurrency.Fork;
import com.torronix.ratpack.support.ConfigHolder;
import com.torronix.ratpack.util.Lifecycle;

import java.time.Duration;
import java.util.function.Consumer;

import javax.inject.Inject;

import ratpack.exec.Operation;
import ratpack.exec.util.ReadWriteAccess;
import ratpack.func.Action;
import ratpack.service.DependsOn;
import ratpack.service.StartEvent;

@DependsOn({EvictionStore.class})
@Singleton
final class NodeSettingsManagerImpl implements NodeSettingsManager, Lifecycle.LifecycleListener {

    private final EvictionStore evictionStore;
    private final CacheConfig interfaceConfig;
    private final ConfigStore persistence;
    private final ControllerClient controllerClient;

    private final ConfigHolder<NodeConfig> currentConfig = ConfigHolder.create();
    // Serializes writeUpdate calls so each one builds on the config saved by the previous update.
    private final ReadWriteAccess accessLock = ReadWriteAccess.create(Duration.ZERO);

    @Inject
    NodeSettingsManagerImpl(EvictionStore evictionStore, CacheConfig interfaceConfig, ConfigStore persistence, ControllerClient controllerClient) {
        this.evictionStore = evictionStore;
        this.interfaceConfig = interfaceConfig;
        this.persistence = persistence;
        this.controllerClient = controllerClient;
    }

    @Override
    public void onStart(StartEvent event) {
        // The config is stored before the apply steps so that getters already return it while
        // settings and registration are being applied.
        persistence.load().then(config -> {
            currentConfig.set(config);
            applySettings(config.settings);
            applyRegistration(config.registration);
        });
    }

    @Override
    public Operation saveSettings(NodeSettings settings) {
        // Only settings are replaced; registration and UI credentials carry over from the current
        // config.
        return writeUpdate(builder -> builder.withSettings(settings), config -> applySettings(config.settings));
    }

    @Override
    public Operation updateRegistration(NodeRegistrationSettings updatedSettings) {
        return writeUpdate(builder -> builder.withRegistration(updatedSettings), config -> applyRegistration(config.registration));
    }

    @Override
    public NodeSettings getSettings() {
        return currentConfig.get().settings;
    }

    @Override
    public NodeRegistrationSettings getRegistrationSettings() {
        return currentConfig.get().registration;
    }

    @Override
    public BuildCacheNodeUiCredentials getUiCredentials() {
        return currentConfig.get().uiCredentials;
    }

    // Sizes are held in megabytes in NodeSettings and converted to bytes before reaching the
    // eviction store and cache config.
    private void applySettings(NodeSettings settings) {
        interfaceConfig.setAccessControl(settings.credentials.toAccessPolicy());
        evictionStore.setTargetSize(ByteFormatter.fromMegabytes(settings.targetSize));
        interfaceConfig.setMaxArtifactSize(ByteFormatter.fromMegabytes(settings.maxArtifactSize));
    }

    // A null registration means there is nothing to sign in with, so no request is made; the
    // sign-in is handed to Fork instead of being returned, so the caller's operation does not
    // include it.
    private void applyRegistration(NodeRegistrationSettings settings) {
        if (settings != null) {
            Fork.builder(this.getClass(), "Set settings")
                .run(controllerClient.signIn(settings));
        }
    }

    private Operation writeUpdate(Consumer<NodeConfig.Builder> configBuilder, Action<NodeConfig> callback) {
        // Operation.flatten defers reading currentConfig until the write lock is held, so each
        // update starts from the config left by the previous one.
        return accessLock.write(
            Operation.flatten(() -> {
                NodeConfig current = currentConfig.get();

                NodeConfig.Builder builder = current.builder();
                configBuilder.accept(builder);

                NodeConfig updated = builder.build();

                // If save fails, the next block does not run, leaving the in-memory config and the
                // applied cache state unchanged.
                return persistence.save(updated).next(() -> {
                    currentConfig.set(updated);
                    callback.execute(updated);
                });
            }).promise()
        ).operation();
    }

}
