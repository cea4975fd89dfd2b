/*
 * Tests the node's command line in two ways: in a separate JVM whose stdout and stderr go to files
 * in the temp directory, and in-process through BuildCacheNodeMain with captured console streams.
 * Short runs wait for the process to exit. Started runs poll the output for the started message,
 * then stop the process and read what it printed. The tests cover options that end the process,
 * the default data dir with its log file and converted credentials, inline logs, config validation
 * messages, and HTTPS from PEM files in conf.
 */
package com.torronix.buildcache.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start command: options that end the process, the data dir it sets up, the config file it refuses and HTTPS.
 */
class BuildCacheNodeMainTest {

    /**
     * Per test, this directory holds the data dir, the launched process's out.txt and err.txt, and
     * the generated key store.
     */
    @TempDir
    Path dir;

    @Test
    void helpVersionUnknownOptionsAndBadPortsEndTheProcess() throws Exception {
        Run help = run(Map.of(), "--help");
        assertEquals(0, help.exit);
        assertTrue(help.err.startsWith("Usage: build-cache-node [options...]"), help.err);

        Run version = run(Map.of(), "-v");
        assertEquals(0, version.exit);
        assertTrue(version.out.trim().matches("\\d+\\.\\d+.*"), version.out);

        Run unknown = run(Map.of(), "--colour", "blue");
        assertEquals(1, unknown.exit);
        assertTrue(unknown.err.startsWith("Unknown option(s): --colour blue\nUsage: build-cache-node"), unknown.err);

        // A --port value that is not a number fails with exit code 1.
        Run badPort = run(Map.of(), "--port", "http");
        assertEquals(1, badPort.exit);
        assertTrue(badPort.err.contains("ERROR: --port parameter 'http' is not a valid port number"), badPort.err);

        // The PORT environment variable is checked as well: 70000 is above 65535, the highest TCP
        // port.
        Run badEnvPort = run(Map.of("PORT", "70000"), "--data-dir", dir.toString());
        assertEquals(1, badEnvPort.exit);
        assertTrue(badEnvPort.err.contains("ERROR: PORT env var '70000' is not a valid port number"), badEnvPort.err);
    }

    @Test
    void withoutDataDirWarnsAndSetsUpTheDefaultDirWithLogFileAndMigratedCredentials() throws Exception {
        // With no --data-dir, the node uses build-cache-node under java.io.tmpdir, which this run
        // points at the temp directory.
        Path home = dir.resolve("build-cache-node");
        Files.createDirectories(home.resolve("conf"));
        // A two-line credentials file, username then password, which startup moves into
        // conf/config.yaml as a user and then deletes.
        Files.write(home.resolve("conf/credentials.txt"), Arrays.asList("admin", "Some-long-passw0rd"));

        // --port 0 lets the node pick a free port, so the started message must show a port of 1 or
        // more.
        Run run = runUntilStarted(Map.of(), "-Djava.io.tmpdir=" + dir, "--port", "0");

        // toRealPath resolves symbolic links in the temp path, matching the real path the node
        // prints.
        assertTrue(run.err.contains("WARNING: Using default data dir of " + home.toRealPath() + " (use --data-dir <path> to change)."), run.err);
        assertTrue(run.out.matches("(?s).*Build cache node started \\(port: [1-9]\\d*\\)\\..*"), run.out);
        assertTrue(Files.isDirectory(home.resolve("system/cache/artifacts-v2")));
        assertTrue(new String(Files.readAllBytes(home.resolve("logs/node.log")), StandardCharsets.UTF_8).contains("Node dir: " + home.toRealPath()));
        assertFalse(Files.exists(home.resolve("conf/credentials.txt")));
        assertTrue(new String(Files.readAllBytes(home.resolve("conf/config.yaml")), StandardCharsets.UTF_8).contains("username: \"admin\""));
    }

    @Test
    void inlineLogsGoToTheConsoleInsteadOfTheDataDir() throws Exception {
        Path data = dir.resolve("data");

        // Here the port comes from the PORT environment variable instead of --port.
        Run run = runUntilStarted(Map.of("PORT", "0"), "--data-dir", data.toString(), "--inline-logs");

        // Inline logs may go to either stream, so both are searched, and no logs directory may be
        // created.
        assertTrue((run.out + run.err).contains("Node dir: " + data.toRealPath()), run.out + run.err);
        assertFalse(Files.exists(data.resolve("logs")));
    }

    @Test
    void invalidConfigFileIsRefusedWithOneLinePerProblem() throws Exception {
        // One unknown property and one wrongly typed value, each reported on its own line after a
        // header naming the file.
        NodeFixture.writeConfig(dir, "version: 1", "colour: blue", "cache:", "  targetSize: lots");

        String err = startFails();

        assertEquals(Arrays.asList(
            "ERROR: config file @ '" + dir.toRealPath().resolve("conf/config.yaml") + "' is invalid:",
            "  - Property 'colour' is not a config property.",
            "  - Property 'cache.targetSize' is invalid: string found, integer expected."
        ), Arrays.asList(err.split("\n")));

        // A repeated name is reported as written, not read as a message template.
        String user = "      - {username: \"{javax.validation.constraints.NotNull.message}\", level: READ, password: ";
        NodeFixture.writeConfig(dir, "version: 1", "cache:", "  credentials:", "    users:", user + "a}", user + "b}");
        String duplicates = startFails();
        assertTrue(duplicates.contains("Duplicate usernames: [{javax.validation.constraints.NotNull.message}]"), duplicates);
    }

    @Test
    void servesHttpsWithKeyAndCertOfTheDataDir() throws Exception {
        Path store = dir.resolve("node.p12");
        char[] password = "changeit".toCharArray();
        // keytool from the running JDK makes a 2048-bit RSA key pair with a certificate for
        // localhost, valid two days, in a PKCS12 file.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
            "-storepass", "changeit").redirectErrorStream(true).start();
        // The tool's combined output becomes the failure message if it exits non-zero.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        Certificate cert = keyStore.getCertificate("node");
        Path conf = Files.createDirectories(dir.resolve("conf"));
        // The key and certificate are written as PEM to conf/ssl.key and conf/ssl.crt, where the
        // node looks for them.
        NodeFixture.pem(conf.resolve("ssl.key"), "PRIVATE KEY", ((PrivateKey) keyStore.getKey("node", password)).getEncoded());
        NodeFixture.pem(conf.resolve("ssl.crt"), "CERTIFICATE", cert.getEncoded());
        // A client trust store holding only the node's self-signed certificate, so the HTTPS
        // client accepts this server.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty key store; a KeyStore must be loaded before entries
        // can be set.
        trust.load(null, null);
        trust.setCertificateEntry("node", cert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();

        try (NodeFixture node = NodeFixture.start(dir)) {
            // With both files present, the server reports https as its scheme.
            assertEquals("https", node.uri("/").getScheme());
            HttpResponse<String> put = https.send(HttpRequest.newBuilder(node.uri("/cache/tls1")).PUT(HttpRequest.BodyPublishers.ofString("over tls")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, put.statusCode());
            assertEquals("over tls", https.send(HttpRequest.newBuilder(node.uri("/cache/tls1")).build(), HttpResponse.BodyHandlers.ofString()).body());
        }

        // Without the certificate the node refuses to start and prints a single error line.
        Files.delete(conf.resolve("ssl.crt"));
        assertEquals("ERROR: Unable to start SSL - key file provided, but no cert file provided.\n", startFails());
    }

    /**
     * Starts the node in-process on the test's data dir, expecting it to fail; gives what it printed on stderr.
     */
    private String startFails() throws Exception {
        // stdout goes to a buffer that is never read; only stderr is returned.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        ConsoleLog console = ConsoleLog.forStreams(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"), new PrintStream(err, true, "UTF-8"));
        // Construction itself must throw, since the node is started within the constructor.
        assertThrows(Exception.class, () -> new BuildCacheNodeMain(console, new String[]{"--data-dir", dir.toString(), "--port", "0"}));
        return err.toString(StandardCharsets.UTF_8);
    }

    private static final class Run {
        int exit;
        String out;
        String err;
    }

    private Process launch(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // JVM options (-D...) go before the class name, program options after it.
        Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(command::add);
        // The child runs on this JVM's class path, so it loads the same node classes as the test.
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), BuildCacheNodeMain.class.getName()));
        Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
        // Output goes to files rather than pipes, so the process never blocks on a full pipe and
        // its text can be read after it ends.
        ProcessBuilder builder = new ProcessBuilder(command)
            .redirectOutput(dir.resolve("out.txt").toFile())
            .redirectError(dir.resolve("err.txt").toFile());
        // Removes any inherited PORT so that only the test's map can set it.
        builder.environment().remove("PORT");
        builder.environment().putAll(env);
        return builder.start();
    }

    private Run collect(Process process) throws Exception {
        Run run = new Run();
        // exitValue throws if the process has not ended, so both callers wait for it or destroy it
        // first.
        run.exit = process.exitValue();
        run.out = Files.readString(dir.resolve("out.txt"));
        run.err = Files.readString(dir.resolve("err.txt"));
        return run;
    }

    private Run run(Map<String, String> env, String... args) throws Exception {
        Process process = launch(env, args);
        try {
            // Fails if the process runs past 60 s; the finally kills it either way, which does
            // nothing once it has exited.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        return collect(process);
    }

    private Run runUntilStarted(Map<String, String> env, String... args) throws Exception {
        Process process = launch(env, args);
        File out = dir.resolve("out.txt").toFile();
        // Polls every 100 ms, up to 600 times (60 s), until the started line appears or the
        // process exits.
        for (int i = 0; i < 600 && process.isAlive() && !Files.readString(out.toPath()).contains("Build cache node started"); i++) {
            Thread.sleep(100);
        }
        // destroy asks for a normal stop and is forced after 30 s, so collect never sees a live
        // process.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return collect(process);
    }
}
