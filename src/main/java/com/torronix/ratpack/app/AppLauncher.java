/*
 * Builds and starts a Ratpack server from a subclass's app name and port, with config drawn from a
 * located yaml file, a resolved version, prefixed system properties and env vars, a subclass hook,
 * command-line args and an optional override file. launch sets up logging and calls createServer.
 * createServer searches the classpath for the config file to find a base dir, derives a version
 * from it, and passes both to buildServer. buildServer combines the config, a Guice registry and
 * the subclass's handlers. Any startup throwable is logged and the JVM exits with status 1.
 */
package com.torronix.ratpack.app;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.torronix.logging.setup.LogConfigurator;
import com.torronix.annotations.AnnotationValidator;
import com.torronix.ratpack.appmeta.AppMetaModule;
import com.torronix.ratpack.appmeta.version.ApplicationIdentity;
import com.torronix.ratpack.appmeta.version.VersionResolver;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.config.ConfigObject;
import ratpack.config.internal.source.ByteSourcePropertiesConfigSource;
import ratpack.guice.BindingsSpec;
import ratpack.guice.Guice;
import ratpack.handling.Chain;
import ratpack.registry.Registry;
import ratpack.server.RatpackServer;
import ratpack.server.ServerConfig;
import ratpack.server.ServerConfigBuilder;
import ratpack.server.internal.BaseDirFinder;
import ratpack.util.internal.Paths2;

/**
 * This class can be used as a base for launching ratpack applications.
 */
public abstract class AppLauncher {
    /**
     * Assigned when the server builds its registry in buildServer, so it stays null until the
     * server has been created.
     */
    protected Registry registry;

    /**
     * The name to use for the config file.
     * <p>
     * Defaults to `<app-name>-conf.yaml`
     * <p>
     * Override this if you need a different name.
     */
    protected String getConfigFileName() {
        return defaultConfigFileName();
    }

    protected String defaultConfigFileName() {
        // For an app named "Shop" this gives "shop-conf.yaml", which is also the file name used to
        // locate the base dir.
        return getAppName().toLowerCase() + "-conf.yaml";
    }

    /**
     * Env variables with this prefix will be included as config.
     * <p>
     * Defaults to `<app-name>_`, but can be overridden.
     */
    protected String getEnvPrefix() {
        // For "Shop" this gives "SHOP_", so SHOP_DB_URL is read as config while unprefixed
        // variables are not.
        return getAppName().toUpperCase() + "_";
    }

    private String getSysPropsPrefix() {
        // For "Shop" this gives "shop."; it scopes both system properties and, when enabled, the
        // override properties file.
        return getAppName().toLowerCase() + ".";
    }

    /**
     * Name of the env var that may hold the path of a properties file applied as config override.
     */
    protected String getOverrideFileEnvVar() {
        // For "Shop" this gives "SHOP_CONFIG_OVERRIDE_FILE".
        return getAppName().toUpperCase() + "_CONFIG_OVERRIDE_FILE";
    }

    protected abstract String getAppName();

    /**
     * Applied only when the PORT environment variable is unset.
     */
    protected abstract int getPort();

    protected Logger getLogger() {
        return LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Consulted only to find the override file path; prefixed env config is read by the builder
     * itself.
     */
    protected Map<String, String> getEnvironment() {
        return System.getenv();
    }

    public final void launch(String... args) {
        // Runs before server creation, so failures while building are logged through the
        // configured setup.
        LogConfigurator.configureFromEnvironment();

        try {
            createServer(args).start();
        } catch (Throwable t) {
            getLogger().error("Startup failure - ", t);
            System.err.println("Application failed to start - see application logs for details.");
            System.exit(1);
        }
    }

    protected RatpackServer createServer(String[] args) throws Exception {
        // When no base dir is found, neither the yaml file nor a version is loaded.
        Optional<Path> baseDirOpt = findBaseDir();
        return buildServer(args, baseDirOpt, baseDirOpt.map(AppLauncher::resolveVersion));
    }

    /**
     * Actually build the server.
     */
    @VisibleForTesting
    public RatpackServer buildServer(String[] args, Optional<Path> baseDirOpt, Optional<String> versionOpt) throws Exception {
        return RatpackServer.of(s -> s
            .serverConfig(buildServerConfig(args, baseDirOpt, versionOpt))
            .registry(r -> {
                // AppMetaModule is registered before the subclass bindings, so subclasses add to
                // its bindings rather than replace the call.
                registry = Guice.registry(bindings -> {
                        bindings.module(AppMetaModule.class);
                        configureBindings(bindings);
                    })
                    .apply(r);
                return registry;
            })
            .handlers(this::configureHandlers)
        );
    }

    private ServerConfig buildServerConfig(String[] args, Optional<Path> baseDirOpt, Optional<String> versionOpt) throws Exception {
        ServerConfigBuilder builder = ServerConfig.builder();

        // getPort() is used only when PORT is unset; when PORT is set, its value is not read here.
        String port = System.getenv("PORT");
        if (port == null) {
            builder.port(getPort());
        }

        baseDirOpt.ifPresent(baseDir -> {
            builder.baseDir(baseDir);
            // The yaml loaded is the file that located the base dir.
            builder.yaml(getConfigFileName());
        });
        // Places the version under appId.version, inside the /appId subtree that is bound to
        // ApplicationIdentity further down.
        versionOpt.ifPresent(version -> builder.object("appId.version", version));
        // For "Shop", this reads shop.* system properties and SHOP_* environment variables.
        builder.sysProps(getSysPropsPrefix()).env(getEnvPrefix());

        // The subclass hook runs after the built-in sources and before the command-line args are
        // added.
        configureServer(builder);
        builder.args(args);
        final String configOverride = getEnvironment().get(getOverrideFileEnvVar());
        // A missing or empty env value skips the override entirely.
        if (!Strings.isNullOrEmpty(configOverride)) {
            // A relative path is resolved against the process working directory.
            final Path file = FileSystems.getDefault().getPath(configOverride).toAbsolutePath();
            // A path that does not exist is skipped without any log entry.
            if (Files.exists(file)) {
                getLogger().warn("Applying config override from file {}, with content:\n {}",  file.toString(), Paths2.readText(file, StandardCharsets.ISO_8859_1));
                if (isConfigOverrideEnabled()) {
                    builder.add(new ByteSourcePropertiesConfigSource(Optional.of(getSysPropsPrefix()), Paths2.asByteSource(file)));
                } else {
                    builder.props(file);
                }
            }
        }
        // Makes ApplicationIdentity available from config at /appId.
        builder.require("/appId", ApplicationIdentity.class);

        final ServerConfig serverConfig = builder.build();
        // Each required config type, including ApplicationIdentity, is passed to
        // AnnotationValidator.
        for (ConfigObject<?> configObject : serverConfig.getRequiredConfig()) {
            AnnotationValidator.requireAnnotations(configObject.getType(), "is config type");
        }
        return serverConfig;
    }

    /**
     * Searches with the thread context class loader for the config file and returns the directory
     * the search reports.
     */
    protected Optional<Path> findBaseDir() {
        return BaseDirFinder.find(
            Thread.currentThread().getContextClassLoader(),
            getConfigFileName()
        ).map(BaseDirFinder.Result::getBaseDir);
    }

    protected static String resolveVersion(Path baseDir) {
        return VersionResolver.resolve(baseDir);
    }

    /* when true, the override file is read as properties under the system property prefix */
    protected boolean isConfigOverrideEnabled() {
        return true;
    }

    protected void configureServer(ServerConfigBuilder serverConfig) {}

    protected void configureBindings(BindingsSpec bindings) {}

    protected void configureHandlers(Chain chain) throws Exception {}
}
