/*
 * Asset strategy for checksummed files. It serves files from the given directory with a one-year
 * Cache-Control max-age, and builds its manifest by scanning the same directory.
 */
package com.torronix.ratpack.asset;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.util.AsciiString;

import java.nio.file.Path;
import java.time.Duration;

import ratpack.file.FileSystemBinding;
import ratpack.func.Action;
import ratpack.handling.Handler;
import ratpack.handling.Handlers;
import ratpack.registry.Registry;
import ratpack.server.ServerConfig;

final class ChecksummedAssets implements AssetStrategy {

    /**
     * 365 days is 31,536,000 seconds, so the header reads max-age=31536000.
     */
    private static final long MAX_AGE_SECONDS = Duration
        .ofDays(365)
        .getSeconds();

    private static final AsciiString CACHE_CONTROL_VALUE = AsciiString.of("max-age=" + MAX_AGE_SECONDS);

    private final Handler handler;
    private final AssetManifest manifest;

    ChecksummedAssets(ServerConfig serverConfig, AssetsConfig config, Path dir) throws Exception {
        // Order matters here. Headers are set first, then next passes on. Registering a
        // FileSystemBinding rooted at dir makes the file handler resolve paths against the asset
        // directory rather than the server base directory.
        this.handler = Handlers.chain(
            ctx -> {
                ctx.header(HttpHeaderNames.CACHE_CONTROL, CACHE_CONTROL_VALUE);
                // Varying on Accept-Encoding keeps HTTP caches from mixing compressed and
                // uncompressed bodies of one URL.
                ctx.header(HttpHeaderNames.VARY, HttpHeaderNames.ACCEPT_ENCODING);
                ctx.next();
            },

            Handlers.register(Registry.single(FileSystemBinding.of(dir))),
            Handlers.files(serverConfig, Action.noop())
        );

        this.manifest = new ChecksumAssetManifest(config.appPath, dir);
    }

    @Override
    public Handler handler() {
        return handler;
    }

    @Override
    public AssetManifest manifest() {
        return manifest;
    }
}
