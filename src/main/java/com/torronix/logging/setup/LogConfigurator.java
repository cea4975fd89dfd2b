/*
 * Single entry point for logging setup: it installs a LogConfigFactory as Log4j's global
 * configuration factory with a root level of warn and fixed per-library levels, optionally adding
 * a rolling log file. Only the first call through either method has any effect, and later calls
 * are ignored even when they pass another location.
 */
package com.torronix.logging.setup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.core.config.ConfigurationFactory;

public final class LogConfigurator {

    /**
     * compareAndSet lets exactly one caller win, even when several threads configure at once.
     */
    private static final AtomicBoolean configured = new AtomicBoolean();

    private static final String DEFAULT_ROOT_LEVEL = "warn";

    /**
     * Configure logging from environment variables.
     * If the following environment variables are set, configure a rolling log file appender:
     *      GE_LOG_FILE_DIRECTORY
     *      GE_LOG_FILE_BASE_NAME
     * If GE_LOG_FILE_BASE_NAME is defined, it must not include the file extension.
     */
    public static void configureFromEnvironment() {
        // A null location, when either variable is missing, gives console-only logging.
        configure(LogFileLocation.fromEnvironment());
    }

    public static void configure(LogFileLocation logFileLocation) {
        if (configured.compareAndSet(false, true)) {
            ConfigurationFactory.setConfigurationFactory(new LogConfigFactory(DEFAULT_ROOT_LEVEL,
                    defaultLoggerLevels(),
                    logFileLocation));
        }
    }

    /**
     * Built fresh for each call; more specific names win in Log4j's hierarchy, so the response
     * transmitter logs at debug while the rest of ratpack stays at info.
     */
    private static Map<String, String> defaultLoggerLevels() {
        Map<String, String> loggingLevels = new HashMap<>();
        loggingLevels.put("org.jooq.Constants", "off");
        loggingLevels.put("org.flywaydb.core.internal.dbsupport.JdbcTemplate", "error");

        loggingLevels.put("com.zaxxer.hikari.pool.HikariPool", "warn");
        loggingLevels.put("com.zaxxer.hikari.HikariDataSource", "warn");

        loggingLevels.put("com.torronix", "info");

        loggingLevels.put("ratpack", "info");

        loggingLevels.put("ratpack.server.internal.ResponseTransmitter", "debug");

        return loggingLevels;
    }

    private LogConfigurator() { }
}
