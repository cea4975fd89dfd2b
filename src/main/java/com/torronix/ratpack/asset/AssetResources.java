package com.torronix.ratpack.asset;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Finds asset directories on the class path, whether in a directory or inside a jar.
 */
final class AssetResources {

    private AssetResources() {
    }

    /**
     * The directory at the given class path location. Inside a jar, the jar is opened as a file
     * system, once, and the path is in it.
     *
     * @throws IllegalStateException if nothing is at that location
     */
    static Path resolveDirectory(String resourcePath) throws Exception {
        URL url = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
        if (url == null) {
            throw new IllegalStateException("Could not find asset directory '" + resourcePath + "' on the class path");
        }
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.getFileSystem(uri);
            } catch (FileSystemNotFoundException e) {
                FileSystems.newFileSystem(uri, Collections.emptyMap());
            }
        }
        return Paths.get(uri);
    }
}
