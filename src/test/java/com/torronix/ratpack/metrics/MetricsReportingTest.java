/*
 * Starts a node whose StatsD reporter points at a UDP socket the test opens on loopback, makes one
 * request, then reads datagrams until one carries the request timer's count line under the
 * configured prefix. That count must be a gauge of at least 1. It also checks that the Librato
 * reporter feature is present in the node's registry but disabled in this configuration.
 */
package com.torronix.ratpack.metrics;

import com.torronix.buildcache.node.NodeFixture;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsReportingTest {

    /**
     * The reporter sends once a minute, so this waits for the first report (about 60 s).
     */
    @Test
    void statsDHostAndPortReceiveTheTimedRequestsAndLibratoStaysOff(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free port, which is then put into the node's config so
        // the reporter sends to this socket.
        try (DatagramSocket statsD = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             NodeFixture node = NodeFixture.start(dir, "--config", "metrics.statsd.host=127.0.0.1",
                 "metrics.statsd.port=" + statsD.getLocalPort(), "metrics.statsd.prefix=gebcn")) {
            // Librato reports only to its maker's hosted service: it is built, but off without its config.
            assertFalse(node.server.getRegistry().get().get(LibratoReporterFeature.class).isEnabled());

            // One request, so the all-requests timer counts at least one by the first report.
            assertEquals(200, node.get("/info/version").statusCode());

            // 90 s leaves margin over the one-minute report interval; receive throws
            // SocketTimeoutException when nothing arrives, which fails the test instead of hanging
            // it.
            statsD.setSoTimeout(90_000);
            // 65536 bytes is larger than any UDP datagram can be, so no packet is cut short.
            byte[] buffer = new byte[65536];
            Optional<String> count = Optional.empty();
            // A report can span several datagrams, so this keeps receiving until one holds the
            // count line; each datagram is split into lines on newlines.
            while (!count.isPresent()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                statsD.receive(packet);
                count = Arrays.stream(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n"))
                    .filter(line -> line.startsWith("gebcn.all.request.response.time.count:"))
                    .findFirst();
            }
            // A line such as gebcn.all.request.response.time.count:3|g leaves 3|g after the colon;
            // dropping the two-character |g suffix leaves 3, which must be at least 1.
            String value = count.get().substring(count.get().indexOf(':') + 1);
            assertTrue(value.endsWith("|g") && Long.parseLong(value.substring(0, value.length() - 2)) >= 1, count.get());
        }
    }
}
