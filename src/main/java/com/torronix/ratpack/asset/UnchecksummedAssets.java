/*
 * Strategy without checksums. Its handler answers every request under the prefix with 404, and the
 * manifest prepends /appPath/ to the logical name, e.g. app.js becomes /assets/app.js.
 */
package com.torronix.ratpack.asset;

import ratpack.handling.Handler;
import ratpack.handling.Handlers;

final class UnchecksummedAssets implements AssetStrategy {

    private final String prefix;

    UnchecksummedAssets(AssetsConfig config) {
        prefix = "/" + config.appPath + "/";
    }

    @Override
    public Handler handler() {
        return Handlers.notFound();
    }

    @Override
    public AssetManifest manifest() {
        return prefix::concat;
    }
}
