/*
 * Turns an exception thrown during node startup into console messages chosen by its type. A
 * StartupFailureException is first unwrapped one level to its cause. Known types get a short
 * message starting with ERROR_PREFIX, worded for the /data volume when running in a container; any
 * other type gets a generic line and its stack trace. The full exception is logged only when
 * logging was already configured.
 */
package com.torronix.buildcache.node;

import com.torronix.buildcache.node.config.file.errors.ConfigException;
import com.torronix.buildcache.node.config.file.errors.ConfigFileException;
import com.torronix.buildcache.node.config.file.errors.ConfigListException;
import com.torronix.buildcache.node.home.NodeHomeException;
import com.torronix.buildcache.node.util.ConsoleMessageException;
import com.torronix.ratpack.util.UnknownEnumValueException;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.server.StartupFailureException;

final class StartupErrorReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupErrorReporter.class);

    public static final String ERROR_PREFIX = "ERROR: ";

    static void reportStartupFailure(ConsoleLog consoleLog, Throwable e, boolean inContainer, boolean loggingInitialized) {
        // Before logging is configured, the logger is not used, and the console output below is
        // all that is shown.
        if (loggingInitialized) {
            LOGGER.error("Application failed to start - ", e);
        }
        // Only one level is unwrapped. For example, a parse failure wrapped in parseArguments is
        // reported by the type of its cause.
        if (e instanceof StartupFailureException) {
            e = e.getCause();
        }

        // The first matching type wins; any other exception falls through to the internal-error
        // branch with a full trace.
        if (e instanceof StartupException) {
            printStartupError(consoleLog, e);

        } else if (e instanceof ConfigFileException) {
            printConfigFileError(consoleLog, (ConfigFileException) e, inContainer);

        } else if (e instanceof NodeHomeException) {
            printDataDirError(consoleLog, (NodeHomeException) e, inContainer);

        } else if (e instanceof ConsoleMessageException) {
            printSslConfigError(consoleLog, (ConsoleMessageException) e);

        } else {
            consoleLog.stderr.println("Failed to start due to an internal error.");
            //noinspection CallToPrintStackTrace
            e.printStackTrace(consoleLog.stderr);
        }
    }

    private static void printStartupError(ConsoleLog consoleLog, Throwable e) {
        consoleLog.stderr.println(ERROR_PREFIX + e.getMessage());
    }

    /**
     * Handles the two known error types. Any other type throws UnknownEnumValueException rather
     * than printing nothing.
     */
    private static void printDataDirError(ConsoleLog consoleLog, NodeHomeException e, boolean inContainer) {
        if (e.errorType == NodeHomeException.ErrorType.DIR_IS_FILE) {
            if (inContainer) {
                consoleLog.stderr.println(ERROR_PREFIX + "Volume mounted to /data of container is a file.");
                consoleLog.stderr.println("Please mount a different volume when staring the container.");
            } else {
                consoleLog.stderr.println(ERROR_PREFIX + "Specified data directory '" + e.dir + "' is a file.");
                consoleLog.stderr.println("Please specify a different path with --data-dir.");
            }
        } else if (e.errorType == NodeHomeException.ErrorType.FAILED_TO_CREATE) {
            if (inContainer) {
                consoleLog.stderr.println(ERROR_PREFIX + "Could not create a directory or file within /data.");
                consoleLog.stderr.println("Please check the permissions for the volume mounted to this path.");
            } else {
                consoleLog.stderr.println(ERROR_PREFIX + "Could not create a directory or file in the data directory '" + e.dir + "'.");
                consoleLog.stderr.println("Please check the permissions or specify a different path with --data-dir.");
            }
        } else {
            throw new UnknownEnumValueException(e.errorType);
        }
    }

    /**
     * The first message line carries the ERROR prefix, and the later lines follow it unprefixed,
     * so the list must hold at least one line.
     */
    private static void printSslConfigError(ConsoleLog consoleLog, ConsoleMessageException e) {
        String first = e.messageLines.get(0);
        consoleLog.stderr.println(ERROR_PREFIX + first);
        for (String message : e.messageLines.subList(1, e.messageLines.size())) {
            consoleLog.stderr.println(message);
        }
        // The cause trace is printed only when the exception asked for it. configureSsl sets this
        // for certificate and I/O errors, not for key format errors.
        if (e.displayCauseOnConsole) {
            consoleLog.stderr.println("The following exception trace may provide more information:");
            //noinspection CallToPrintStackTrace
            e.getCause().printStackTrace(consoleLog.stderr);
        }
    }

    /**
     * Validation errors list each message indented under a header. Inside a container the path is
     * shown relative to /data, so /data/config.yaml appears as config.yaml. Other causes print a
     * generic line and their trace.
     */
    private static void printConfigFileError(ConsoleLog consoleLog, ConfigFileException e, boolean inContainer) {
        Path file = e.file;
        ConfigException contentException = e.cause;

        if (contentException instanceof ConfigListException) {
            if (inContainer) {
                consoleLog.stderr.println(ERROR_PREFIX + "config file '" + Paths.get("/data").relativize(file) + "' in the volume mounted to /data of container is invalid:");
            } else {
                consoleLog.stderr.println(ERROR_PREFIX + "config file @ '" + file.toAbsolutePath() + "' is invalid:");
            }
            ((ConfigListException) contentException).messages.forEach(m -> {
                consoleLog.stderr.println("  - " + m);
            });
        } else {
            consoleLog.stderr.println(ERROR_PREFIX + "The configuration file could not be loaded due to an internal error:");
            //noinspection CallToPrintStackTrace
            contentException.printStackTrace(consoleLog.stderr);
        }
    }

}
