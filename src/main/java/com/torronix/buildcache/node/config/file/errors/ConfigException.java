/*
 * Abstract unchecked base for errors in config content, optionally wrapping an underlying cause.
 */
package com.torronix.buildcache.node.config.file.errors;

public abstract class ConfigException extends RuntimeException {
    protected ConfigException() {}

    protected ConfigException(Throwable throwable) {
        super(throwable);
    }
}
