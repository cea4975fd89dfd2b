/*
 * Loads the bundled log4j2.xml and adjusts it in code: the root level and a set of per-logger
 * levels are overridden, and when a log file location is given the console appenders are replaced
 * by a daily, gzip-compressed rolling file. getConfiguration picks between two XmlConfiguration
 * subclasses. The file variant first runs its parent's level setup, then requires exactly the
 * stderr and stdout appenders, borrows a layout from one of them, attaches the new file appender
 * to loggers that already had appenders, and removes the console ones. Archives are deleted once
 * older than 30 days or once their running total passes 100MB.
 */
package com.torronix.logging.setup;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.Duration;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize;
import org.apache.logging.log4j.core.appender.rolling.action.IfAny;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationException;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

final class LogConfigFactory extends XmlConfigurationFactory {

    /**
     * Retain logs for MAX_AGE.
     */
    private static final String MAX_AGE = "30d";

    /**
     * Cap log retention at MAX_FILE_SIZE.
     */
    private static final String MAX_FILE_SIZE = "100MB";

    /**
     * validateAppenders compares these as sets, so order is irrelevant; the same names are removed
     * at the end of file setup.
     */
    private static final List<String> APPENDER_NAMES = Arrays.asList("stderr", "stdout");

    private final String rootLevel;
    // If present, configure the log file in this location.
    private final LogFileLocation logFileLocation;
    private final Map<String, String> loggerLevels;

    /**
     * loggers maps logger names to level names; a null location selects console-only output.
     */
    LogConfigFactory(String rootLevel, Map<String, String> loggers, LogFileLocation logFileLocation) {
        this.rootLevel = rootLevel;
        this.logFileLocation = logFileLocation;
        this.loggerLevels = loggers;
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
        // Ignores the requested name and location and always loads log4j2.xml through this class's
        // class loader.
        return getConfiguration(loggerContext, ConfigurationSource.fromResource("log4j2.xml", getClass().getClassLoader()));
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
        if (logFileLocation == null) {
            return new LoggerLevelConfiguration(loggerContext, source);
        } else {
            return new FileRollingConfiguration(loggerContext, source);
        }
    }

    private class LoggerLevelConfiguration extends XmlConfiguration {

        LoggerLevelConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
            super(loggerContext, configSource);
        }

        @Override
        protected void doConfigure() {
            super.doConfigure();
            // Level names are upper-cased before lookup, so "warn" becomes WARN; Level.getLevel
            // returns null for an unrecognized name.
            getRootLogger().setLevel(Level.getLevel(rootLevel.toUpperCase()));
            loggerLevels.forEach((name, levelStr) -> {
                Level level = Level.getLevel(levelStr.toUpperCase());
                // additivity is false, so events are not passed on to root's appenders again;
                // instead the logger receives root's own appender references below, keeping the
                // same outputs without duplicate lines.
                LoggerConfig loggerConfig = LoggerConfig.createLogger(
                        false, level, name, null, new AppenderRef[]{}, null, this, null);
                for (AppenderRef ref : getRootLogger().getAppenderRefs()) {
                    Appender app = getAppender(ref.getRef());
                    if (app != null) {
                        loggerConfig.addAppender(app, level, ref.getFilter());
                    } else {
                        // A root reference to an appender that is not defined is logged and
                        // skipped rather than failing the configuration.
                        LOGGER.error("Unable to locate appender \"{}\" for logger config \"{}\"", ref.getRef(), loggerConfig);
                    }
                }
                loggerConfig.setParent(getRootLogger());
                // Keyed by name, so each map entry adds or replaces a single logger config.
                addLogger(name, loggerConfig);
            });
        }
    }

    private final class FileRollingConfiguration extends LoggerLevelConfiguration {

        private FileRollingConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
            super(loggerContext, configSource);
        }

        @Override
        protected void doConfigure() {
            // Level setup must run first, because the file appender is attached to the loggers
            // created there.
            super.doConfigure();
            // Validation also guarantees at least one appender exists, so the iterator().next()
            // below cannot throw.
            validateAppenders();

            // Reuse an existing appender to determine the layout.
            Appender sampleAppender = getAppenders().values().iterator().next();
            // Taken from whichever appender the map yields first, so the file uses the console's
            // output format.
            Layout<? extends Serializable> layout = sampleAppender.getLayout();

            Appender fileAppender = createFileAppender(layout);
            // The file is registered and attached before the console appenders are removed, so
            // loggers that held a console appender keep an output.
            addAppender(fileAppender);

            // Enable the log file for all configured loggers.
            getLoggers().values().stream()
                    .filter(l -> !l.getAppenders().isEmpty())
                    .forEach(l -> l.addAppender(fileAppender, null, null));

            // Remove console appenders.
            APPENDER_NAMES.forEach(this::removeAppender);
        }

        private Appender createFileAppender(Layout<? extends Serializable> layout) {
            String logBaseName = logFileLocation.baseName;
            String logDirectory = logFileLocation.directory;

            // Interval 1 with the day-level date pattern rolls once a day; modulate true aligns
            // each rollover to the interval boundary.
            TriggeringPolicy policy = TimeBasedTriggeringPolicy.createPolicy("1", "true");

            // Only archives named baseName-*.log.gz are candidates; a file matches when it is past
            // MAX_AGE or when the accumulated size passes MAX_FILE_SIZE.
            PathCondition deleteConditions = IfFileName.createNameCondition(logBaseName + "-*.log.gz",
                    null,
                    IfAny.createOrCondition(IfLastModified.createAgeCondition(Duration.parse(MAX_AGE)),
                            IfAccumulatedFileSize.createFileSizeCondition(MAX_FILE_SIZE)));
            // Runs on the log directory itself with depth 1, does not follow links, and really
            // deletes since test mode is off.
            DeleteAction deleteAction = DeleteAction.createDeleteAction(logDirectory,
                    false,
                    1,
                    false,
                    null,
                    new PathCondition[]{deleteConditions},
                    null,
                    this);
            // The null arguments take Log4j defaults; the delete action runs at each rollover.
            RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(null,
                    null,
                    null,
                    null,
                    new Action[]{deleteAction},
                    false,
                    this);
            // For directory /var/log and base name cache, the active file is /var/log/cache.log
            // and archives become cache-<date>.log.gz, the .gz suffix making Log4j compress them;
            // the appender is named DEFAULT and ignores write exceptions.
            return RollingFileAppender.createAppender(logDirectory + "/" + logBaseName + ".log",
                    logDirectory + "/" + logBaseName + "-%d{yyyy-MM-dd}.log.gz",
                    "true",
                    "DEFAULT",
                    "true",
                    null,
                    null,
                    policy,
                    strategy,
                    layout,
                    null,
                    "true",
                    "false",
                    null,
                    this);
        }

        private void validateAppenders() {
            Set<String> appenderNames = new HashSet<>(getAppenders().keySet());
            // A missing, extra or renamed appender in log4j2.xml fails here, since the layout
            // lookup and removal assume exactly these two.
            if (!appenderNames.equals(new HashSet<>(APPENDER_NAMES))) {
                throw new ConfigurationException(String.format("Expected configured logging appenders %s but found %s.",
                        APPENDER_NAMES,
                        appenderNames));
            }
        }
    }
}
