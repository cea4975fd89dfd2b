/*
 * Read and write flags checked by the handler: READ allows GET only, while READ_WRITE allows both
 * GET and PUT. No level allows writing without reading.
 */
package com.torronix.buildcache.core.access;

public enum Permission {

    READ(true, false),
    READ_WRITE(true, true);

    private final boolean read;
    private final boolean write;

    Permission(boolean read, boolean write) {
        this.read = read;
        this.write = write;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isWrite() {
        return write;
    }

}
