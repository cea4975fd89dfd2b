/*
 * Feeds the config parser a YAML text that has a registration block but no key in it. It checks
 * that parsing throws ConfigListException and that its messages hold exactly one entry, naming the
 * missing property by its dotted path.
 */
package com.torronix.buildcache.node.config.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.buildcache.node.config.file.errors.ConfigListException;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A missing required property; unknown and mistyped ones are refused at start in BuildCacheNodeMainTest.
 */
class ConfigFileParserTest {

    @Test
    void reportsMissingRequiredProperty() {
        String text = "version: 1\n"
            + "registration:\n"
            + "  serverAddress: http://hub.example\n"
            + "  nodeAddress: http://node.example\n"
            + "  secret: s3cret\n";

        ConfigListException e = assertThrows(ConfigListException.class, () -> new ConfigFileParser().parse(text));

        // singletonList makes the check exact, so any extra message, such as one for a property
        // that is present, fails the equality.
        assertEquals(Collections.singletonList("Property 'registration.key' is missing but it is required."), e.messages);
    }
}
