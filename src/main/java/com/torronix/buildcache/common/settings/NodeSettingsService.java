/*
 * Keeps the node's current settings in memory and pushes them into the cache's access policy, the
 * eviction target size and the maximum artifact size. When the service starts, it loads settings
 * from the persister, validates them, and applies them, falling back to defaults if validation
 * fails. Saving validates first, then persists, and only then applies. Until the start-up load
 * completes, getSettings returns null. Start-up order is taken from any DependsOn annotation on
 * the persister's class.
 */
package com.torronix.buildcache.common.settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.backoff.ByteFormatter;
import com.torronix.buildcache.core.access.CacheConfig;
import com.torronix.buildcache.core.store.eviction.EvictionStore;
import com.torronix.ratpack.validation.Validator;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Operation;
import ratpack.service.DependsOn;
import ratpack.service.Service;
import ratpack.service.ServiceDependencies;
import ratpack.service.ServiceDependenciesSpec;
import ratpack.service.StartEvent;

@Singleton
final class NodeSettingsService implements NodeSettingsStore, Service, ServiceDependencies {

    private static final Logger LOG = LoggerFactory.getLogger(NodeSettingsService.class);

    private final NodeSettingsPersister persister;
    private final EvictionStore storeManager;
    private final CacheConfig interfaceConfig;
    private final Validator validator;

    /**
     * Written only by applySettings. It stays null until the first load or save has been applied.
     */
    protected NodeSettings currentSettings;

    @Inject
    NodeSettingsService(
        EvictionStore storeManager,
        CacheConfig interfaceConfig,
        NodeSettingsPersister settingsPersister,
        Validator validator
    ) {
        this.storeManager = storeManager;
        this.interfaceConfig = interfaceConfig;
        this.persister = settingsPersister;
        this.validator = validator;
    }

    @Override
    public void onStart(StartEvent event) throws Exception {
        // Invalid stored settings are logged and replaced by defaults, so the node still starts
        // with usable limits.
        persister.loadSettings().then(settings -> {
            try {
                validator.defaultGroups(settings);
            } catch (ConstraintViolationException e) {
                LOG.warn("Node settings loaded on init are invalid, reverting to defaults", e);
                settings = NodeSettings.defaults();
            }

            applySettings(settings);
        });
    }

    @Override
    public NodeSettings getSettings() {
        return currentSettings;
    }

    @Override
    public Operation saveSettings(NodeSettings settings) {
        // flatten defers validation, so a constraint violation fails the returned Operation
        // instead of being thrown here. Settings are applied only after the store succeeds, so a
        // failed write leaves the in-memory settings unchanged.
        return Operation
            .flatten(() -> persister.storeSettings(validator.defaultGroups(settings)))
            .next(() -> applySettings(settings));
    }

    /**
     * The stored reference is replaced first, and then each derived setting is pushed out. Both
     * size values are given in megabytes and converted to bytes.
     */
    private void applySettings(NodeSettings settings) {
        currentSettings = settings;
        interfaceConfig.setAccessControl(settings.credentials.toAccessPolicy());
        storeManager.setTargetSize(ByteFormatter.fromMegabytes(settings.targetSize));
        interfaceConfig.setMaxArtifactSize(ByteFormatter.fromMegabytes(settings.maxArtifactSize));
    }

    @Override
    public void define(ServiceDependenciesSpec spec) throws Exception {
        // DependsOn is read from the persister's runtime class. Each class listed there becomes a
        // dependency of this service, so the settings load waits for those services to start.
        DependsOn dependsOn = persister.getClass().getAnnotation(DependsOn.class);
        if (dependsOn != null) {
            for (Class<?> dependency : dependsOn.value()) {
                spec.dependsOn(getClass(), dependency);
            }
        }
    }
}
