package com.torronix.ratpack.json;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.google.common.base.Splitter;

import java.util.Map;

/**
 * Reads named trackers given as one string, {@code name=id} pairs separated by commas, into a map
 * in the order given.
 */
public final class TrackerMapConverter extends StdConverter<String, Map<String, String>> {

    private static final Splitter.MapSplitter SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings().withKeyValueSeparator('=');

    @Override
    public Map<String, String> convert(String value) {
        return SPLITTER.split(value);
    }
}
