package com.torronix.ratpack.asset;

import ratpack.handling.Handler;

/**
 * Provides the assets handler and manifest.
 */
interface AssetStrategy {

    /**
     * The manifest's URLs must match the paths this handler serves.
     */
    Handler handler();

    AssetManifest manifest();
}
