/*
 * Applies a partial settings update from the controller. It starts from the current NodeSettings,
 * replaces only the fields the request supplies, and saves the result, replying once the save
 * completes.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.torronix.buildcache.common.operation.CacheCredentials;
import com.torronix.buildcache.common.settings.NodeSettings;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.SetSettings_2;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import ratpack.exec.Promise;
import ratpack.handling.Context;

final class SetSettingsHandler extends ControllerEndpoint<SetSettings_2.Request, SetSettings_2.Response> {

    private final NodeSettingsManager settingsManager;

    @Inject
    SetSettingsHandler(NodeSettingsManager settingsManager) {
        super(ControllerApi.setSettings2);
        this.settingsManager = settingsManager;
    }

    @Override
    public Promise<SetSettings_2.Response> handle(
        Context ctx,
        SetSettings_2.Request request,
        RpcSessionToken sessionToken
    ) {
        // A null request field means "keep the current value". For example, a request carrying
        // only targetCacheSize changes the target size, while the maximum artifact size and the
        // credentials keep their stored values.
        NodeSettings settings = settingsManager.getSettings();
        if (request.targetCacheSize != null) {
            settings = settings.withTargetSize(request.targetCacheSize);
        }
        if (request.maxArtifactSize != null) {
            settings = settings.withMaxArtifactSize(request.maxArtifactSize);
        }
        if (request.accessControl != null) {
            // Access control arrives in its RPC form and is converted into CacheCredentials before
            // it is stored.
            settings = settings.withCredentials(CacheCredentials.fromAccessControl(request.accessControl));
        }
        // Saving is asynchronous; the response is mapped from the save result, so a failed save
        // fails the RPC.
        return settingsManager.saveSettings(settings).map(SetSettings_2.Response::new);
    }
}
