/*
 * Rocker content that writes itself to a RockerOutput and returns an empty string. The private
 * constructor limits it to the two nested forms: EMPTY writes nothing, and fromString writes the
 * text's UTF-8 bytes.
 */
package com.torronix.ratpack.template;

import com.fizzed.rocker.RockerOutput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class RockerContent2 {
    public static final RockerContent2 EMPTY = new RockerContent2() {
        @Override
        public String render(RockerOutput<?> output) {
            return "";
        }
    };

    public static RockerContent2 fromString(String text) {
        return new RockerContent2() {
            // Text is encoded once when created, so each render writes the same bytes again; a
            // null text fails here.
            private final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

            @Override
            public String render(RockerOutput<?> output) throws IOException {
                output.w(bytes);
                return "";
            }
        };
    }

    /**
     * Private, so only classes nested in this file can extend it.
     */
    private RockerContent2() {
    }

    public abstract String render(RockerOutput<?> output) throws IOException;
}
