package com.torronix.ratpack.appmeta.version;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Finds the application version, in the form major.minor with an optional -tag. It runs before
 * logging is configured, so it logs nothing.
 */
public final class VersionResolver {

    static final String VERSION_FILE = "version.txt";

    private VersionResolver() {
    }

    /**
     * The trimmed content of {@code version.txt} in the base dir; without that file, the
     * Implementation-Version of the jar's manifest.
     *
     * @throws IllegalStateException if neither gives a version
     */
    public static String resolve(Path baseDir) {
        Path file = baseDir.resolve(VERSION_FILE);
        if (Files.isRegularFile(file)) {
            try {
                String version = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                if (!version.isEmpty()) {
                    return version;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        String implementationVersion = VersionResolver.class.getPackage().getImplementationVersion();
        if (!Strings.isNullOrEmpty(implementationVersion)) {
            return implementationVersion;
        }
        throw new IllegalStateException("Could not resolve the application version: no " + VERSION_FILE + " in " + baseDir + " and no Implementation-Version in the manifest");
    }
}
