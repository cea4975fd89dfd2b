package com.torronix.buildcache.node;

/**
 * Carries a finished, user-readable message that the reporter prints after the ERROR prefix.
 */
public final class StartupException extends RuntimeException {

    public StartupException(String message) {
        super(message);
    }

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }

}
