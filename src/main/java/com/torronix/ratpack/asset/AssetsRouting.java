/*
 * Chain action that mounts the chosen asset strategy's handler under the configured appPath
 * prefix, usable as an Action or through route.
 */
package com.torronix.ratpack.asset;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.func.Action;
import ratpack.handling.Chain;
import ratpack.handling.Handlers;

@Singleton
public final class AssetsRouting implements Action<Chain> {

    private final AssetStrategy assets;
    private final AssetsConfig config;

    @Inject
    public AssetsRouting(AssetStrategy assets, AssetsConfig config) {
        this.assets = assets;
        this.config = config;
    }

    public void route(Chain chain) {
        // The prefix handler only engages for paths under appPath; other requests pass on to later
        // handlers.
        chain.all(Handlers.prefix(config.appPath, assets.handler()));
    }

    @Override
    public void execute(Chain chain) throws Exception {
        route(chain);
    }

}
