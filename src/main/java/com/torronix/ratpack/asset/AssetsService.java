package com.torronix.ratpack.asset;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import ratpack.exec.ExecInitializer;
import ratpack.exec.Execution;

/**
 * Puts the asset manifest into every execution, where {@link AssetManifest#asset(String)} finds it.
 */
@Singleton
final class AssetsService implements ExecInitializer {

    private final AssetManifest manifest;

    @Inject
    AssetsService(AssetManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public void init(Execution execution) {
        execution.add(AssetManifest.class, manifest);
    }
}
