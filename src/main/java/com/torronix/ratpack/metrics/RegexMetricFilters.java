package com.torronix.ratpack.metrics;

import com.codahale.metrics.MetricFilter;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Metric filters built from the exclude/include regex lists of the reporter configs.
 */
final class RegexMetricFilters {
    private RegexMetricFilters() {
    }

    /**
     * A metric is reported when its whole name matches none of the excludes and, if any includes are
     * given, at least one of the includes. Null lists count as empty.
     */
    static MetricFilter fromRegexs(List<String> excludeRegexs, List<String> includeRegexs) {
        List<Pattern> excludes = compile(excludeRegexs);
        List<Pattern> includes = compile(includeRegexs);
        return (name, metric) -> !matchesAny(excludes, name) && (includes.isEmpty() || matchesAny(includes, name));
    }

    private static List<Pattern> compile(List<String> regexs) {
        ImmutableList.Builder<Pattern> patterns = ImmutableList.builder();
        if (regexs != null) {
            regexs.forEach(regex -> patterns.add(Pattern.compile(regex)));
        }
        return patterns.build();
    }

    private static boolean matchesAny(List<Pattern> patterns, String name) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
