/*
 * Maps logical asset names to URL paths by walking a directory once at construction. Files whose
 * names start with a checksum prefix are indexed by their path with that prefix removed. get then
 * returns the stored URL, which keeps the prefix.
 */
package com.torronix.ratpack.asset;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ratpack.func.Pair;
import ratpack.util.Exceptions;

final class ChecksumAssetManifest implements AssetManifest {

    /**
     * The name is 4 to 32 lowercase letters or digits, a dot, then the rest, which must itself end
     * in a dot and word characters. For example, abcd1234.app.min.js gives name app.min.js.
     * jquery.js does not match, because "js" has no extension, and uppercase prefixes never match.
     */
    private static final Pattern ASSET_PATTERN = Pattern.compile("[a-z0-9]{4,32}\\.(?<name>.+(?:\\.\\w+))");

    private final Map<String, String> urls;

    ChecksumAssetManifest(String appPath, Path dir) {
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("Could not create UI manifest as " + dir + " is not a directory");
        }

        ImmutableMap<String, Pair<String, String>> entries;
        // The checked IOException from Files.walk is rethrown unchecked, and try-with-resources
        // closes the walk stream.
        try (Stream<Path> pathStream = Exceptions.uncheck(() -> Files.walk(dir))) {
            // Non-files and unprefixed names drop out as null. uniqueIndex keys by stripped name
            // and throws IllegalArgumentException if two files strip to the same name, such as
            // abcd1234.app.js and ef567890.app.js in one folder.
            entries = FluentIterable
                .from(pathStream::iterator)
                .transform(p -> toEntry(dir, p))
                .filter(Objects::nonNull)
                .uniqueIndex(Pair::right);
        }

        // transformValues returns a lazy view, so the URL is built on each lookup. For example,
        // appPath assets and entry js/abcd1234.app.js yield /assets/js/abcd1234.app.js.
        urls = Maps.transformValues(entries, nameToPath -> "/" + appPath + "/" + nameToPath.getLeft());
    }

    /**
     * <code>abcd1234.jquery.js</code> becomes <code>jquery.js</code>
     *
     * @return null for non files or names without a checksum prefix, or a pair of the path and the stripped path
     */
    private static Pair<String, String> toEntry(Path root, Path path) {
        if (!Files.isRegularFile(path)) {
            return null;
        }

        String filename = path.getFileName().toString();
        Matcher matcher = ASSET_PATTERN.matcher(filename);
        if (!matcher.matches()) {
            return null;
        }

        String strippedFilename = matcher.group("name");
        // Relativizing against the root keeps subdirectories in both names but never the root
        // directory itself.
        Path parentPath = root.relativize(path.getParent());

        return Pair.of(
            resolveName(parentPath, filename),
            resolveName(parentPath, strippedFilename)
        );
    }

    private static String resolveName(Path parentPath, String filename) {
        // files directly under the root have an empty relative parent
        if (parentPath.toString().equals("")) {
            return filename;
        }
        // Path.toString uses the platform's separator, so nested names follow it.
        return parentPath.resolve(filename).toString();
    }

    /**
     * An unknown logical name throws IllegalStateException instead of returning null, so a bad
     * reference fails when the link is built.
     */
    @Override
    public String get(String logicalName) {
        return Optional
            .ofNullable(urls.get(logicalName))
            .orElseThrow(() -> new IllegalStateException("no ui asset with logical name " + logicalName));
    }
}
