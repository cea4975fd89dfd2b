/*
 * A version made of a major number of at least 1, a minor number of at least 0, and an optional
 * tag that must not be empty when present.
 */
package com.torronix.buildcache.rpc.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.annotations.Internal;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.Length;

@Internal
public final class Version {

    @Min(1)
    public final int major;
    @Min(0)
    public final int minor;
    @Length(min = 1)
    public final String tag;

    public Version(
        @JsonProperty("major") int major,
        @JsonProperty("minor") int minor,
        @JsonProperty("tag") String tag
    ) {
        this.major = major;
        this.minor = minor;
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Without a tag, major 2 and minor 3 give 2.3; with tag rc1 they give 2.3-rc1.
        if (tag == null) {
            return major + "." + minor;
        } else {
            return major + "." + minor + "-" + tag;
        }
    }

}
