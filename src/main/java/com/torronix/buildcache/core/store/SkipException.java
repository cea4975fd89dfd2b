package com.torronix.buildcache.core.store;

/**
 * A shared exception instance that bypasses {@link Throwable#fillInStackTrace()}.
 */
public final class SkipException extends RuntimeException {

    /**
     * The single instance is reused for every throw and carries no meaningful stack trace.
     */
    public static final Exception SHARED = new SkipException();

    private SkipException() {
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

}
