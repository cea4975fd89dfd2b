/*
 * Config error with a single message, optionally wrapping the exception that led to it.
 */
package com.torronix.buildcache.node.config.file.errors;

public final class ConfigMessageException extends ConfigException {
    public final String message;

    public ConfigMessageException(String message) {
        this.message = message;
    }

    public ConfigMessageException(String message, Exception e) {
        super(e);
        this.message = message;
    }

    /**
     * Overridden because super(e) would otherwise report the wrapped exception's text; this
     * returns the given message instead.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
