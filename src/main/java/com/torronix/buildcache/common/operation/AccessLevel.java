/*
 * Maps the two access levels between this layer, the core Permission enum and the RPC AccessLevel
 * enum. Each method is a one-to-one switch, so READ and READWRITE come back unchanged after
 * converting one way and back.
 */
package com.torronix.buildcache.common.operation;

import com.torronix.buildcache.core.access.Permission;

public enum AccessLevel {
    READ, READWRITE;

    public Permission toCoreLevel() {
        switch (this) {
            case READWRITE:
                return Permission.READ_WRITE;
            case READ:
                return Permission.READ;
            default:
                throw new IllegalStateException(name());
        }
    }

    /**
     * A null level makes this switch throw NullPointerException before any case is tried, and an
     * unhandled RPC constant reaches the default and throws.
     */
    public static AccessLevel fromRpc(com.torronix.buildcache.rpc.shared.AccessLevel level) {
        switch (level) {
            case READ:
                return READ;
            case READ_WRITE:
                return READWRITE;
            default: {
                throw new IllegalStateException(level.toString());
            }
        }
    }

    public com.torronix.buildcache.rpc.shared.AccessLevel toRpcLevel() {
        switch (this) {
            case READWRITE:
                return com.torronix.buildcache.rpc.shared.AccessLevel.READ_WRITE;
            case READ:
                return com.torronix.buildcache.rpc.shared.AccessLevel.READ;
            default: {
                throw new IllegalStateException(toString());
            }
        }
    }
}
