/*
 * Builds robots.txt text that applies to all user agents, with one Disallow line per distinct
 * path.
 */
package com.torronix.ratpack.robots;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.TreeSet;

public final class RobotsTxt {
    public final String content;

    private RobotsTxt(String content) {
        this.content = content;
    }

    public static RobotsTxt ofDisallowed(String... disallows) {
        // TreeSet sorts and removes duplicates: ofDisallowed("/b","/a","/a") yields "User-agent:
        // *\nDisallow: /a\nDisallow: /b", with no trailing newline.
        String content = "User-agent: *\n" + FluentIterable.from(new TreeSet<>(Arrays.asList(disallows)))
            .transform(disallow -> "Disallow: " + disallow)
            .join(Joiner.on("\n"));
        return new RobotsTxt(content);
    }

    public static RobotsTxt disallowAll() {
        return ofDisallowed("/");
    }
}
