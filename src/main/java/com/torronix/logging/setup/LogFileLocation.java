/*
 * Holds the directory and base file name for the rolling log, built either from a path or from two
 * environment variables.
 */
package com.torronix.logging.setup;

import java.nio.file.Path;

public final class LogFileLocation {

    public final String directory;
    final String baseName;

    LogFileLocation(String directory, String baseName) {
        this.directory = directory;
        this.baseName = baseName;
    }

    public static LogFileLocation fromPath(Path file) {
        // getParent returns null for a bare file name, so fromPath needs a path with a directory;
        // the file name is kept whole, so "logs/cache.log" gives base name cache.log and the
        // active file cache.log.log.
        String directory = file.getParent().toAbsolutePath().toString();
        String baseName = file.getFileName().toString();
        return new LogFileLocation(directory, baseName);
    }

    /**
     * @return LogFileLocation if there is both a log directory and base name environment variable, null otherwise.
     */
    static LogFileLocation fromEnvironment() {
        String directory = System.getenv("GE_LOG_FILE_DIRECTORY");
        String baseName = System.getenv("GE_LOG_FILE_BASE_NAME");
        if (directory != null && baseName != null) {
            return new LogFileLocation(directory, baseName);
        } else {
            return null;
        }
    }
}
