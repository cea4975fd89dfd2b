/*
 * Reports the node's cache state to the controller. It pairs current usage from the store, item
 * and byte counts, with the configured limits and access control from the settings manager.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.core.store.BuildCacheStore;
import com.torronix.buildcache.core.store.model.UsageStats;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.StateSnapshot_4;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.shared.CacheSnapshot_1;

import ratpack.exec.Promise;
import ratpack.handling.Context;

final class StateSnapshotHandler extends ControllerEndpoint<StateSnapshot_4.Request, StateSnapshot_4.Response> {

    private final BuildCacheStore store;
    private final NodeSettingsManager settingsManager;

    @Inject
    StateSnapshotHandler(BuildCacheStore store, NodeSettingsManager settingsManager) {
        super(ControllerApi.stateSnapshot4);
        this.store = store;
        this.settingsManager = settingsManager;
    }

    @Override
    public Promise<StateSnapshot_4.Response> handle(
        Context ctx,
        StateSnapshot_4.Request request,
        RpcSessionToken sessionToken
    ) {
        // Both reads are synchronous, and Promise.value only wraps the already computed result, so
        // the snapshot reflects the moment the handler runs.
        UsageStats size = store.getStatistics();
        NodeSettings settings = settingsManager.getSettings();
        // Actual usage sits beside the configured targets. For example, 120 items and 900 bytes
        // would be reported alongside targetSize and maxArtifactSize as set.
        CacheSnapshot_1 cacheSnapshot = new CacheSnapshot_1(size.itemCount, size.byteCount, settings.targetSize, settings.maxArtifactSize);
        return Promise.value(new StateSnapshot_4.Response(
            cacheSnapshot,
            settings.credentials.toAccessControl()
        ));
    }
}
