/*
 * Resolves fixed locations for the node's cache, configuration, logs and TLS files beneath one
 * root directory. The validating factory creates the root and cache directories and turns the root
 * into its real path. It then proves the cache directory writable by creating and deleting a probe
 * file. Failures surface as NodeHomeException with the path the caller gave. The unvalidated
 * factory only makes the path absolute and normalized, touching no disk, and every getter resolves
 * against root without checking existence.
 */
package com.torronix.buildcache.node.home;

import com.google.common.base.StandardSystemProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class NodeHome {

    private final Path root;

    private NodeHome(Path root, boolean verifyDir) {
        if (verifyDir) {
            // root must be assigned first because getCacheDir resolves against it; toRealPath
            // follows symlinks, so a symlinked root is replaced by its target.
            this.root = ensureRealDirectory(root, root);
            ensureDirectories(getCacheDir(), root);
            // Verifies that the cache directory is writable
            try {
                // Removing a leftover probe first keeps createFile from failing with
                // FileAlreadyExistsException.
                Files.deleteIfExists(getCacheDir().resolve(".test"));
                Files.createFile(getCacheDir().resolve(".test"));
            } catch (IOException e) {
                // Reports the path the caller passed in, not the resolved real path.
                throw newError(NodeHomeException.ErrorType.FAILED_TO_CREATE, root);
            } finally {
                try {
                    // Runs on success and failure alike so no probe file remains; a deletion error
                    // here is swallowed.
                    Files.deleteIfExists(getCacheDir().resolve(".test"));
                } catch (IOException ignored) {
                }
            }
        } else {
            // The path may not exist; a relative path resolves against the working directory, e.g.
            // home with working directory /opt/node becomes /opt/node/home.
            this.root = root.toAbsolutePath().normalize();
        }
    }

    public Path getRoot() {
        return root;
    }

    public Path getCacheDir() {
        return resolvePath("system/cache");
    }

    public Path getSystemConfigV1() {
        return resolvePath("system/config/system.v1.bin");
    }

    public Path getSystemConfigV2() {
        return resolvePath("system/config/system.v2.bin");
    }

    public Path getRegistrationFile() {
        return resolvePath("system/config/registration.v1.bin");
    }

    public Path getCredentialsFile() {
        return resolvePath("conf/credentials.txt");
    }

    public Path getConfigFile() {
        return resolvePath("conf/config.yaml");
    }

    public Path getLogDir() {
        return resolvePath("logs/node");
    }

    public Path getLogFile() {
        return resolvePath("logs/node.log");
    }

    public Path getSslKeyFile() {
        return resolvePath("conf/ssl.key");
    }

    public Path getSslCertFile() {
        return resolvePath("conf/ssl.crt");
    }

    /**
     * Example: with root /data/node, system/cache resolves to /data/node/system/cache.
     */
    private Path resolvePath(String part) {
        return root.resolve(part);
    }

    public static NodeHome create(Path dir) {
        return new NodeHome(dir, true);
    }

    public static NodeHome createUnvalidated(Path dir) {
        return new NodeHome(dir, false);
    }

    /**
     * Home directory under the system temp directory.
     */
    @SuppressFBWarnings(value = "SECPTI", justification = "Reading file at user specified location is intentional")
    public static NodeHome defaultHome() {
        // Failing here gives a clear message naming the missing property instead of a later
        // NullPointerException in Paths.get.
        String tmpDir = StandardSystemProperty.JAVA_IO_TMPDIR.value();
        if (tmpDir == null) {
            throw new IllegalStateException(StandardSystemProperty.JAVA_IO_TMPDIR.key() + " is null");
        }

        Path dir = Paths.get(tmpDir, "build-cache-node").toAbsolutePath();
        return NodeHome.create(dir);
    }

    private static Path ensureRealDirectory(Path dir, Path givenPath) {
        ensureDirectories(dir, givenPath);
        
        try {
            // toRealPath needs the directory to exist, which the previous step ensures; any
            // remaining I/O error is rethrown unchecked.
            return dir.toRealPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void ensureDirectories(Path dir, Path givenPath) {
        try {
            // Succeeds when the directory already exists; throws FileAlreadyExistsException when
            // the path exists as a non-directory.
            Files.createDirectories(dir);
        } catch (FileAlreadyExistsException e) {
            throw newError(NodeHomeException.ErrorType.DIR_IS_FILE, givenPath);
        } catch (IOException e) {
            throw newError(NodeHomeException.ErrorType.FAILED_TO_CREATE, givenPath);
        }
    }

    private static NodeHomeException newError(NodeHomeException.ErrorType errorType, Path givenPath) {
        return new NodeHomeException(errorType, givenPath);
    }
}
