/*
 * Config error that carries a list of validation messages and reports them together under one
 * header.
 */
package com.torronix.buildcache.node.config.file.errors;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;

public final class ConfigListException extends ConfigException {
    public final List<String> messages;

    public ConfigListException(String message) {
        this(Collections.singletonList(message));
    }

    public ConfigListException(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String getMessage() {
        // Produces the header, a blank line, then one message per line; an empty list leaves only
        // the header and the blank line.
        return "The config file content is invalid:\n\n" + Joiner.on("\n").join(this.messages);
    }
}
