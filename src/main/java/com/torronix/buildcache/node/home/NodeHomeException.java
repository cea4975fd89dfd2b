/*
 * Unchecked error recording which home-directory problem occurred and the path the caller
 * supplied, with no message or cause set.
 */
package com.torronix.buildcache.node.home;

import java.nio.file.Path;

public final class NodeHomeException extends RuntimeException {

    public enum ErrorType {
        DIR_IS_FILE, FAILED_TO_CREATE
    }

    public final ErrorType errorType;

    public final Path dir;

    NodeHomeException(ErrorType errorType, Path dir) {
        this.errorType = errorType;
        this.dir = dir;
    }
}
