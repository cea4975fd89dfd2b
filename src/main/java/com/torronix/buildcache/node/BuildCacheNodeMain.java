/*
 * Starts a build cache node from the command line. The constructor parses options into CliOptions
 * and the port, picks the data directory, configures logging, and then builds and starts a Ratpack
 * server. Any failure is printed through StartupErrorReporter and rethrown, and main turns it into
 * exit status 1. The AppLauncher overrides read options and dataDir, so those must be set before
 * the server is built. configureServer registers config sections and, when a key and a certificate
 * exist in the data directory, an SSL context. configureBindings wires the Guice modules, and
 * configureHandlers fixes the order of the request handlers.
 */
package com.torronix.buildcache.node;

import com.beust.jcommander.IVariableArity;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.torronix.buildcache.common.events.CacheEventModule;
import com.torronix.buildcache.common.parent.ParentNodeSessionConfig;
import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.buildcache.common.replication.ReplicationModule;
import com.torronix.buildcache.common.rpc.base.HttpRpcClientConfig;
import com.torronix.buildcache.common.rpc.node2node.Node2NodeEndpoint;
import com.torronix.buildcache.core.BuildCacheModule;
import com.torronix.buildcache.core.access.BuildCacheHandler;
import com.torronix.buildcache.node.config.NodeConfigModule;
import com.torronix.buildcache.node.controller.ControllerModule;
import com.torronix.buildcache.node.controller.client.ControllerClientConfig;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpointRegistry;
import com.torronix.buildcache.node.controller.session.ControllerSessionConfig;
import com.torronix.buildcache.node.event.EventModule;
import com.torronix.buildcache.node.event.HttpEventSenderConfig;
import com.torronix.buildcache.node.facade.NodeFacadeModule;
import com.torronix.buildcache.node.health.HealthModule;
import com.torronix.buildcache.node.home.NodeHome;
import com.torronix.buildcache.node.util.ConsoleMessageException;
import com.torronix.buildcache.node.util.PreferredCipherSuiteFilter;
import com.torronix.buildcache.node.util.SslFiles;
import com.torronix.buildcache.node.store.StoreModule;
import com.torronix.buildcache.node.ui.NodeUiModule;
import com.torronix.buildcache.node.ui.NodeUiRoutes;
import com.torronix.buildcache.node.version.VersionModule;
import com.torronix.buildcache.rpc.meta.codec.CodecModule;
import com.torronix.buildcache.rpc.meta.server.RpcEndpointErrorConfig;
import com.torronix.logging.setup.LogConfigurator;
import com.torronix.logging.setup.LogFileLocation;
import com.torronix.ratpack.app.AppLauncher;
import com.torronix.ratpack.asset.AssetsConfig;
import com.torronix.ratpack.asset.AssetsModule;
import com.torronix.ratpack.asset.AssetsRouting;
import com.torronix.ratpack.csrf.CsrfHandler;
import com.torronix.ratpack.csrf.CsrfModule;
import com.torronix.ratpack.feature.FeatureModule;
import com.torronix.ratpack.form.FormBinderModule;
import com.torronix.ratpack.health.HealthCheckConfig;
import com.torronix.ratpack.internalinfo.InternalInfoFeature;
import com.torronix.ratpack.internalinfo.InternalInfoHandlers;
import com.torronix.ratpack.internalinfo.InternalInfoModule;
import com.torronix.ratpack.json.JsonMapper;
import com.torronix.ratpack.logging.RequestLoggingModule;
import com.torronix.ratpack.metrics.MetricsConfig;
import com.torronix.ratpack.metrics.MetricsModule;
import com.torronix.ratpack.util.Lifecycle;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.netty.channel.unix.Errors;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.dropwizard.metrics.DropwizardMetricsConfig;
import ratpack.guice.BindingsSpec;
import ratpack.handling.Chain;
import ratpack.server.RatpackServer;
import ratpack.server.ServerConfigBuilder;
import ratpack.server.StartupFailureException;

public final class BuildCacheNodeMain extends AppLauncher {

    /**
     * Console used by main; tests pass their own streams to the constructor instead.
     */
    private static final ConsoleLog DEFAULT_CONSOLE = ConsoleLog.standardConsole();

    /**
     * Port used when neither --port nor the PORT environment variable is given.
     */
    private static final int DEFAULT_PORT = 5071;

    private final ConsoleLog consoleLog;

    private final RatpackServer server;

    private final CliOptions options = new CliOptions();

    /**
     * Set by parseArguments and quoted in the bind-failure messages of the constructor.
     */
    private int port;

    /**
     * Node home chosen in the constructor; configureSsl reads the key and certificate paths from
     * it, and configureBindings binds it as the NodeHome instance.
     */
    private final NodeHome dataDir;

    @VisibleForTesting
    public BuildCacheNodeMain(ConsoleLog consoleLog, String[] cliArgs) throws Exception {
        this.consoleLog = consoleLog;
        // A base directory is required before anything else, since the version string and the
        // server build both depend on it.
        Optional<Path> baseDirOpt = findBaseDir();
        if (!baseDirOpt.isPresent()) {
            throw new IllegalStateException("Could not find base dir");
        }
        Path baseDir = baseDirOpt.get();
        String version = resolveVersion(baseDir);
        boolean loggingInitialized = false;
        try {
            StartResult result = parseArguments(consoleLog, cliArgs, version);
            // Help and version output end the JVM here with status 0, and unknown options end it
            // with 1, so the rest of the constructor only runs for PROCEED.
            if (result != StartResult.PROCEED) {
                System.exit(result == StartResult.ERROR ? 1 : 0);
            }

            consoleLog.stdout.println("Starting Acme Suite build cache node (" + version + ") ...");

            // Without --data-dir the default home is used, and a warning on stderr says how to
            // change it.
            if (options.dataDir == null) {
                dataDir = NodeHome.defaultHome();
                consoleLog.stderr.println("WARNING: Using default data dir of " + dataDir.getRoot().toAbsolutePath() + " (use --data-dir <path> to change).");
            } else {
                dataDir = openDataDir(options);
            }

            // With --inline-logs the location is null; otherwise log files go under the data
            // directory. This is why logging can only be configured once dataDir is known.
            LogFileLocation logFileLocation = options.inlineLogs ? null : LogFileLocation.fromPath(dataDir.getLogDir());
            LogConfigurator.configure(logFileLocation);
            loggingInitialized = true;
            logger().info("Node dir: " + dataDir.getRoot());

            // Values collected after --config are handed to the server build as configuration
            // overrides.
            String[] configArgs = options.configArgs.toArray(new String[0]);
            try {
                server = buildServer(configArgs, baseDirOpt, Optional.of(version));
                server.start();
            } catch (Exception e) {
                // Bind conflicts become a plain message naming the port. For example, if 5071 is
                // taken, the message reads "Could not use port 5071, as it is already in use.".
                if (e instanceof BindException || isAddressInUse(e)) {
                    throw new StartupException("Could not use port " + port + ", as it is already in use.", e);
                } else if (e instanceof SocketException || e instanceof Errors.NativeIoException) {
                    String message = e.getMessage();
                    if (message.contains("Permission denied")) {
                        message = "permission denied";
                    }
                    throw new StartupException("Could not use port " + port + " (" + message + ").", e);
                } else {
                    // Exceptions that are not socket related are rethrown unchanged, so the
                    // reporter classifies them by type.
                    throw e;
                }
            }
            // getBindPort gives the port actually bound, which differs from the requested one when
            // port 0 is used.
            consoleLog.stdout.println("Build cache node started (port: " + server.getBindPort() + ").");
        } catch (Exception e) {
            // The error is printed first and then rethrown, so main can still exit with status 1.
            StartupErrorReporter.reportStartupFailure(consoleLog, e, isInContainer(), loggingInitialized);
            throw e;
        }
    }

    /**
     * Matches native transport bind failures by message: the message must start with "bind(" and
     * end with "Address already in use".
     */
    private static boolean isAddressInUse(Throwable e) {
        return e instanceof Errors.NativeIoException
                && e.getMessage().startsWith("bind(")
                && e.getMessage().endsWith("Address already in use");
    }

    /**
     * Looked up on each call rather than held in a static field, so no logger is obtained when the
     * class loads.
     */
    private static Logger logger() {
        return LoggerFactory.getLogger(BuildCacheNodeMain.class);
    }

    /**
     * Any exception from the constructor ends the process with status 1. Errors raised inside the
     * constructor's try block have already been printed by then.
     */
    public static void main(String[] args) {
        try {
            new BuildCacheNodeMain(DEFAULT_CONSOLE, args);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * Outcome of parsing: ERROR exits with 1, STOP exits with 0, and PROCEED continues startup.
     */
    private enum StartResult {
        ERROR,
        STOP,
        PROCEED,
    }

    /**
     * Fills options and port from the raw arguments. Usage problems are thrown as
     * StartupException, whose message the reporter prints after the ERROR prefix.
     */
    private StartResult parseArguments(ConsoleLog consoleLog, String[] rawCliArgs, String version) {
        JCommander jCommander = new JCommander(options);
        jCommander.setProgramName("build-cache-node");
        // Unknown options are accepted here so that all of them can be collected and reported
        // together with the usage text, instead of failing on the first one.
        jCommander.setAcceptUnknownOptions(true);
        jCommander.setColumnSize(200);

        try {
            jCommander.parse(rawCliArgs);
        } catch (ParameterException e) {
            String message = e.getMessage();
            if (!message.endsWith(".")) {
                message += ".";
            }
            throw new StartupException(message);
        } catch (Exception e) {
            // Other parse failures are wrapped; the reporter unwraps a StartupFailureException to
            // its cause before choosing the message.
            throw new StartupFailureException("Error parsing cli args", e);
        }

        // Unknown options and stray positional arguments both count as errors and force the usage
        // text. For example, "build-cache-node foo" prints "Unknown option(s): foo", shows usage,
        // and returns ERROR.
        List<String> unknown = new ArrayList<>();
        unknown.addAll(jCommander.getUnknownOptions());
        unknown.addAll(options.extraArgs);
        boolean error = !unknown.isEmpty();
        if (error) {
            consoleLog.stderr.println("Unknown option(s): " + Joiner.on(" ").join(unknown));
            options.help = true;
        }

        if (options.help) {
            printUsage(consoleLog);
            return error ? StartResult.ERROR : StartResult.STOP;
        }

        // Checked after help, so "-h -v" prints only the usage text.
        if (options.version) {
            consoleLog.stdout.println(version);
            return StartResult.STOP;
        }

        // Precedence is --port, then the PORT environment variable, then DEFAULT_PORT. For
        // example, with PORT=8080 and "--port 9000" the port is 9000; with PORT=8080 alone it is
        // 8080.
        if (options.port == null) {
            String portEnv = System.getenv("PORT");
            if (portEnv == null) {
                this.port = DEFAULT_PORT;
            } else {
                this.port = parsePort("PORT env var", portEnv);
            }
        } else {
            this.port = parsePort("--port parameter", options.port);
        }

        return StartResult.PROCEED;
    }

    private void printUsage(ConsoleLog consoleLog) {
        consoleLog.stderr.println("Usage: build-cache-node [options...]");
        consoleLog.stderr.println("Options:");
        consoleLog.stderr.println("  -d, --data-dir <directory>");
        consoleLog.stderr.println("    The directory to use (logs, config and cache entries).");
        consoleLog.stderr.println("    default: $TEMP/build-cache-node");
        consoleLog.stderr.println("  -p, --port <port>");
        consoleLog.stderr.println("    The port to listen on (can also be set by PORT env var; option takes precedence).");
        consoleLog.stderr.println("    default: " + DEFAULT_PORT);
        consoleLog.stderr.println("  -h, --help");
        consoleLog.stderr.println("    Show this help text.");
        consoleLog.stderr.println("  -v, --version");
        consoleLog.stderr.println("    Show the build cache node version.");
    }

    /**
     * Ints.tryParse returns null for non-numeric or out-of-int-range text. The range check then
     * rejects, for example, "-1" and "70000", while "0" and "65535" pass.
     */
    private int parsePort(String label, String value) {
        Integer portInt = Ints.tryParse(value);
        if (portInt == null || portInt < 0 || portInt > 65535) {
            throw new StartupException(label + " '" + value + "' is not a valid port number (must be an integer between 0 and " + 65535 + " inclusive).");
        }
        return portInt;
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "Reading file at user specified location is intentional")
    private NodeHome openDataDir(CliOptions args) throws IOException {
        return NodeHome.create(Paths.get(args.dataDir));
    }

    @Override
    protected String getAppName() {
        return "GEBCN";
    }

    @Override
    protected int getPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected void configureServer(ServerConfigBuilder serverConfig) {
        serverConfig
                .require("/node", BuildCacheNodeConfig.class)
                .require("/assets", AssetsConfig.class)
                .require("/dropwizardMetrics", DropwizardMetricsConfig.class)
                .require("/metrics", MetricsConfig.class)
                .require("/internalInfo", InternalInfoFeature.Config.class)
                .require("/healthCheck", HealthCheckConfig.class)
                .require("/httpEventSender", HttpEventSenderConfig.class)
                .require("/parentNodeSession", ParentNodeSessionConfig.class)
                .require("/controllerSession", ControllerSessionConfig.class)
                .require("/controller", ControllerClientConfig.class)
                .require("/rpcClient", HttpRpcClientConfig.class)
                .require("/rpcError", RpcEndpointErrorConfig.class)
                .require("/replication", Node2NodeReplicationConfig.class);
        // Only a command-line port is applied here. parsePort has already validated it, so
        // parseInt cannot fail at this point.
        if (options.port != null) {
            serverConfig.port(Integer.parseInt(options.port));
        }
        configureSsl(serverConfig);
    }

    /**
     * SSL is enabled only from files in the data directory. If neither file exists the server
     * stays plain, if only one exists startup fails, and if both exist they are read and a context
     * is built.
     */
    private void configureSsl(ServerConfigBuilder serverConfig) {
        Logger logger = logger();
        Path sslKey = dataDir.getSslKeyFile();
        Path sslCert = dataDir.getSslCertFile();

        boolean sslKeyExists = Files.exists(sslKey);
        boolean sslCertExists = Files.exists(sslCert);

        // no ssl config by default
        if (!sslKeyExists && !sslCertExists) {
            return;
        }

        if (!sslKeyExists) {
            throw new ConsoleMessageException("Unable to start SSL - cert file provided, but no key file provided.");
        } else if (!sslCertExists) {
            throw new ConsoleMessageException("Unable to start SSL - key file provided, but no cert file provided.");
        }

        // at this stage key and cert are provided, so we configure ssl

        try {
            PrivateKey key = SslFiles.readPrivateKey(sslKey.toFile());
            X509Certificate[] certificates = SslFiles.readCertificates(sslCert.toFile());
            SslContextBuilder sslContextBuilder = SslContextBuilder.forServer(key, certificates);

            // A null cause means native OpenSSL loaded. It is used then unless --force-java-ssl is
            // given.
            Throwable unavailabilityCause = OpenSsl.unavailabilityCause();
            if (!options.forceJavaSsl && unavailabilityCause == null) {
                logger.info("Using {} SSL support", options.forceNonRefcntOpenssl ? "OpenSSL" : "OpenSSL-RefCount");
                boolean ocspSupported = OpenSsl.isOcspSupported();
                if (ocspSupported) {
                    logger.info("OCSP Stapling enabled");
                }

                // OCSP stapling is enabled only when the native library supports it. Cipher suites
                // are picked by PreferredCipherSuiteFilter from OpenSSL's suites, and the
                // reference-counted provider is used unless --force-non-refcnt-openssl is given.
                sslContextBuilder.enableOcsp(ocspSupported)
                        .ciphers(OpenSsl.availableJavaCipherSuites(), new PreferredCipherSuiteFilter())
                        .sslProvider(options.forceNonRefcntOpenssl ? SslProvider.OPENSSL : SslProvider.OPENSSL_REFCNT);
            } else {
                // The console warning appears only when falling back without being asked to; an
                // explicit --force-java-ssl is just logged.
                if (options.forceJavaSsl) {
                    logger.info("Using JDK SSL support");
                } else {
                    consoleLog.stderr.println("WARNING: Unable to use optimized HTTPS support as OpenSSL was not found.");
                    logger.warn("Could not load OpenSSL support, falling back to JDK", unavailabilityCause);
                }

                // Passing null hands the JDK provider's default suites to the filter.
                sslContextBuilder
                        .ciphers(null, new PreferredCipherSuiteFilter())
                        .sslProvider(SslProvider.JDK);
            }

            SslContext sslContext = sslContextBuilder.build();

            // The suite list is joined only when info logging is on.
            if (logger.isInfoEnabled()) {
                String cipherSuites = Joiner.on(", ").join(sslContext.cipherSuites());
                logger.info("Enabled SSL cipher suites: " + cipherSuites);
            }

            serverConfig.ssl(sslContext);
        } catch (SslFiles.MalformedKeyException e) {
            String message;
            if (e.format == null) {
                message = "Unable to read SSL private key file as it is malformed or of an unknown encoding.";
            } else {
                message = "Unable to use SSL private key file as it is in " + e.format + " format.";
            }
            throw new ConsoleMessageException(Arrays.asList(message, "Please ensure the file is a valid PKCS#1 or PKCS#8 encoded key."), e, false);
        } catch (CertificateException e) {
            throw new ConsoleMessageException(Arrays.asList("Unable to read SSL certificate file.", "Certificates should be in PEM format and contain all intermediate certificates."), e, true);
        } catch (IOException e) {
            throw new ConsoleMessageException(Collections.singletonList("There was a problem loading the SSL key or certificate files."), e, true);
        }
    }

    @Override
    protected void configureBindings(BindingsSpec bindings) {
        bindings
                .bindInstance(ConsoleLog.class, consoleLog)
                .bindInstance(NodeHome.class, dataDir)
                .bindInstance(Clock.class, Clock.systemUTC())
                .bind(Lifecycle.RequestScopedBinding.class)
                .bindInstance(ObjectMapper.class, JsonMapper.objectMapper())
                .module(FormBinderModule.class)
                .module(NodeConfigModule.class)
                .module(CsrfModule.class)
                .module(AssetsModule.class)
                .module(RequestLoggingModule.class)
                .module(FeatureModule.class)
                .module(MetricsModule.class)
                .module(InternalInfoModule.class)
                .module(NodeUiModule.class)
                .module(BuildCacheModule.class)
                .module(CacheEventModule.class)
                .module(EventModule.class)
                .module(StoreModule.class)
                .module(CodecModule.class)
                .module(ControllerModule.class)
                .module(HealthModule.class)
                .module(VersionModule.class)
                .module(NodeFacadeModule.class)
                .module(ReplicationModule.class);
    }

    @Override
    protected void configureHandlers(Chain chain) throws Exception {
        chain
                .insert(Node2NodeEndpoint.class)
                .insert(ControllerEndpointRegistry.class)
                .insert(InternalInfoHandlers.class)
                .insert(BuildCacheHandler.class)
                .all(CsrfHandler.class)
                .insert(NodeUiRoutes.class)
                .insert(AssetsRouting.class);
    }

    /**
     * Only the variable's presence matters, not its value; the reporter then words data-dir and
     * config errors in terms of the /data volume.
     */
    private static boolean isInContainer() {
        return System.getenv("GEBCN_CONTAINER") != null;
    }

    /**
     * Target object that JCommander fills from the command line. Implementing IVariableArity lets
     * --config decide how many following arguments it takes.
     */
    private static final class CliOptions implements IVariableArity {
        @Parameter(names = {"-d", "--data-dir"})
        String dataDir;

        /**
         * Kept as text so parsePort can validate it with its own message.
         */
        @Parameter(names = {"-p", "--port"})
        String port;

        @Parameter(names = {"-h", "--help"})
        boolean help;

        @Parameter(names = {"-v", "--version"})
        boolean version;

        @Parameter(names = "--inline-logs")
        boolean inlineLogs;

        @Parameter(names = "--force-java-ssl")
        boolean forceJavaSsl;

        @Parameter(names = "--force-non-refcnt-openssl")
        boolean forceNonRefcntOpenssl;

        // support override of all config
        @Parameter(names = "--config", hidden = true, variableArity = true)
        List<String> configArgs = Lists.newArrayList();

        /**
         * Positional arguments land here; any of them makes parseArguments report an error.
         */
        @Parameter(hidden = true, variableArity = true)
        List<String> extraArgs = Lists.newArrayList();

        /**
         * --config takes the arguments up to the next option. JCommander's own count takes none
         * while unknown options are accepted, as it then sees every argument as an option.
         */
        @Override
        public int processVariableArity(String optionName, String[] options) {
            // Counts leading arguments until one starts with "-". For example, the array a, b,
            // --port, 1 returns 2, and a value that itself starts with "-" ends the list.
            int count = 0;
            while (count < options.length && !options[count].startsWith("-")) {
                count++;
            }
            return count;
        }
    }
}
