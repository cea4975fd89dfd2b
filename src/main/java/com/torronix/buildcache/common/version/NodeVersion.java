/*
 * A node version made of major, minor and an optional tag, read from text such as 4.0 or 4.0-beta
 * and written back by format. Both parse and the constructors require major at least 1, minor at
 * least 0 and a non-empty tag, and throw IllegalArgumentException otherwise. It converts to and
 * from the RPC Version type, and ordering through isBefore looks at major and minor only.
 */
package com.torronix.buildcache.common.version;

import com.google.common.primitives.Ints;
import com.torronix.buildcache.rpc.shared.Version;

import ratpack.api.Nullable;

public final class NodeVersion {

    public final int major;
    public final int minor;
    /**
     * Null means no tag, and an empty tag is rejected.
     */
    @Nullable
    public final String tag;

    public NodeVersion(int major, int minor) {
        this(major, minor, null);
    }

    private NodeVersion(int major, int minor, @Nullable String tag) {
        if (major < 1) {
            throw new IllegalArgumentException("major must be >= 1");
        }
        if (minor < 0) {
            throw new IllegalArgumentException("minor must be >= 0");
        }
        this.major = major;
        this.minor = minor;
        if (tag != null && tag.isEmpty()) {
            throw new IllegalArgumentException("tag cannot be empty");
        }
        this.tag = tag;
    }

    public static NodeVersion parse(String version) {
        String[] parts;
        String majorString;
        String minorAndTagString;
        String minorString;
        String tag;

        // Splits on literal dots: "4.0" gives two parts, while "1.2.3" or "4." (whose trailing
        // empty part is dropped) fail the count check.
        parts = version.split("\\.");
        if (parts.length != 2) {
            // invalid always throws, so execution stops here just as it does with the returns used
            // below.
            invalid(version, "must be «major».«minor»");
        }

        majorString = parts[0];
        minorAndTagString = parts[1];

        Integer major = Ints.tryParse(majorString);
        if (major == null) {
            return invalid(version, "major component is not an int");
        }
        if (major < 1) {
            return invalid(version, "major must be 1 or greater");
        }

        // Only the first dash separates the tag: "0-rc-1" gives minor 0 and tag "rc-1", and "0-"
        // gives an empty tag, which the constructor rejects.
        parts = minorAndTagString.split("-", 2);
        minorString = parts[0];
        Integer minor = Ints.tryParse(minorString);
        if (minor == null) {
            return invalid(version, "minor component is not an int");
        }
        if (minor < 0) {
            return invalid(version, "minor must be 0 or greater");
        }

        if (parts.length == 1) {
            tag = null;
        } else {
            tag = parts[1];
        }

        return of(major, minor, tag);
    }

    public static NodeVersion of(int major, int minor, @Nullable String tag) {
        return new NodeVersion(major, minor, tag);
    }

    public static NodeVersion from(Version version) {
        return new NodeVersion(version.major, version.minor, version.tag);
    }

    public String format() {
        if (tag == null) {
            return major + "." + minor;
        } else {
            return major + "." + minor + "-" + tag;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeVersion that = (NodeVersion) o;

        if (major != that.major) return false;
        if (minor != that.minor) return false;
        // Tags are equal when both are null or both are equal strings.
        return !(tag != null ? !tag.equals(that.tag) : that.tag != null);
    }

    @Override
    public int hashCode() {
        int result = major;
        result = 31 * result + minor;
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    /**
     * Ignores the tag: 3.9 is before 4.0, 4.0-beta is not before 4.0, and 4.1 is not before 4.0.
     */
    public boolean isBefore(NodeVersion baseline) {
        return (major < baseline.major) || (major == baseline.major && minor < baseline.minor);
    }

    public boolean majorAtLeast(int major) {
        return this.major >= major;
    }

    public boolean majorBelow(int major) {
        return this.major < major;
    }

    public boolean majorAbove(int major) {
        return this.major > major;
    }

    public Version toVersion() {
        return new Version(major, minor, tag);
    }

    /**
     * Declared to return NodeVersion so callers can write return invalid(...), though it always
     * throws.
     */
    private static NodeVersion invalid(String version, String reason) {
        throw new IllegalArgumentException(version + " is not a valid version number: " + reason);
    }

    @Override
    public String toString() {
        return "NodeVersion{" + format() + '}';
    }
}
