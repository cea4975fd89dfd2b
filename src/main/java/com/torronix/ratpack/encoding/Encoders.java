/*
 * Static helpers that turn a string into a JSON string literal through one shared Jackson mapper,
 * or into a UTF-8 form-encoded URL component.
 */
package com.torronix.ratpack.encoding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.torronix.ratpack.json.JsonMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Encoders {

    private static final ObjectMapper MAPPER = JsonMapper.create();

    private Encoders() {
    }

    public static String toJson(String string) {
        try {
            return MAPPER.writeValueAsString(string);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null becomes empty, so the result is never null; spaces become '+', e.g. "a b&c" gives
     * "a+b%26c".
     */
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(Strings.nullToEmpty(string), Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Cannot URL encode string: " + string, e);
        }
    }

}
