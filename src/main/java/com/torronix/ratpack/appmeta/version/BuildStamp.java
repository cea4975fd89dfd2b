/*
 * Singleton holding the build timestamp, resolved once in the constructor. In development it
 * reuses the application start time. Otherwise it reads the timestamp field of buildStamp.json in
 * the server base directory and parses it as an ISO-8601 instant.
 */
package com.torronix.ratpack.appmeta.version;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import ratpack.server.ServerConfig;

@Singleton
public final class BuildStamp {

    public final Instant timestamp;

    @Inject
    public BuildStamp(ServerConfig serverConfig, AppStartTime appStartTime, ObjectMapper objectMapper) throws IOException {
        this.timestamp = readTimestamp(serverConfig, appStartTime, objectMapper);
    }

    private static Instant readTimestamp(ServerConfig serverConfig, AppStartTime serverStartTime, ObjectMapper objectMapper) throws IOException {
        if (serverConfig.isDevelopment()) {
            return serverStartTime.startTime;
        } else {
            // Outside development the file must exist. A missing or unreadable file, or invalid
            // JSON, propagates IOException out of the constructor, which fails injection of
            // BuildStamp.
            Path file = serverConfig.getBaseDir().file("buildStamp.json");
            JsonNode jsonNode = objectMapper.readTree(Files.readAllBytes(file));
            String timestampText = jsonNode.get("timestamp").textValue();
            // Text not in ISO_INSTANT form fails here with a DateTimeParseException.
            return DateTimeFormatter.ISO_INSTANT.parse(timestampText, Instant::from);
        }
    }
}
