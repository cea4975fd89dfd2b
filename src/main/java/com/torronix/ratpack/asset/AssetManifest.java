package com.torronix.ratpack.asset;

import ratpack.exec.Execution;

/**
 * Used to obtain asset URL paths from logical asset names.
 */
public interface AssetManifest {

    /**
     * Delegates the asset name back as it is.
     */
    static AssetManifest passthrough() {
        // Returns names unchanged, with no prefix and no checksum.
        return name -> name;
    }

    /**
     * Resolves the URL path of an asset.
     *
     * @param logicalName logical name of asset in default asset path
     * @return the URL path
     */
    String get(String logicalName);

    /**
     * Given a logical asset name, will return the <b>resolved</b> URL path of the asset based on the
     * {@link AssetManifest} of the current execution.
     *
     * @param name logical name of asset in default asset path
     * @return the URL path
     */
    static String asset(String name) {
        // Uses whichever manifest is bound for the current execution. AssetsModule provides it
        // from the chosen strategy.
        AssetManifest assetManifest = Execution.current().get(AssetManifest.class);
        return assetManifest.get(name);
    }
}
