/*
 * Access levels granted to anonymous callers or named users: read only, or read and write.
 */
package com.torronix.buildcache.rpc.shared;

public enum AccessLevel {
    READ, READ_WRITE
}
