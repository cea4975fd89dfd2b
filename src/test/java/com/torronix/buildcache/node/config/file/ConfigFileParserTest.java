package com.torronix.buildcache.node.config.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableSet;
import com.torronix.buildcache.node.config.file.errors.ConfigListException;

import org.junit.jupiter.api.Test;

class ConfigFileParserTest {

    @Test
    void reportsEachProblemOfAnInvalidFile() {
        String text = "version: 1\n"
            + "colour: blue\n"
            + "registration:\n"
            + "  serverAddress: http://hub.example\n"
            + "  nodeAddress: http://node.example\n"
            + "  secret: s3cret\n"
            + "cache:\n"
            + "  targetSize: lots\n";

        ConfigListException e = assertThrows(ConfigListException.class, () -> new ConfigFileParser().parse(text));

        assertEquals(ImmutableSet.of(
            "Property 'colour' is not a config property.",
            "Property 'registration.key' is missing but it is required.",
            "Property 'cache.targetSize' is invalid: string found, integer expected."
        ), ImmutableSet.copyOf(e.messages));
    }
}
