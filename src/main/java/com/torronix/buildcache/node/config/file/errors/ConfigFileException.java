/*
 * Ties a config error to the file it was read from; the error is also passed on as the standard
 * exception cause.
 */
package com.torronix.buildcache.node.config.file.errors;

import java.nio.file.Path;

public final class ConfigFileException extends IllegalStateException {

    public final Path file;
    public final ConfigException cause;

    public ConfigFileException(Path file, ConfigException cause) {
        super(cause);
        this.file = file;
        this.cause = cause;
    }

}
