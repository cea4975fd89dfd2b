/*
 * ConfigStore that keeps the node's config in one YAML file under NodeHome. Loading first runs the
 * migration, which may save through this same store, then reads the file; a missing or zero-length
 * file gives NodeConfig.defaults(), and ConfigException failures are rethrown with the file path.
 * Saving creates the parent directories, serializes through ConfigFileParser and overwrites the
 * file.
 */
package com.torronix.buildcache.node.config.file;

import com.torronix.buildcache.node.config.ConfigStore;
import com.torronix.buildcache.node.config.NodeConfig;
import com.torronix.buildcache.node.config.file.errors.ConfigException;
import com.torronix.buildcache.node.config.file.errors.ConfigFileException;
import com.torronix.buildcache.node.home.NodeHome;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.nio.channels.AsynchronousFileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.inject.Inject;
import javax.inject.Singleton;

import ratpack.exec.Blocking;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.file.FileIo;

@Singleton
final class FileConfigStore implements ConfigStore {

    private final ConfigMigrator migrator;
    private final NodeHome layout;
    private final ByteBufAllocator byteBufAllocator;
    private final ConfigFileParser parser;

    @Inject
    FileConfigStore(ConfigMigrator migrator,
                    NodeHome layout,
                    ByteBufAllocator byteBufAllocator,
                    ConfigFileParser parser) {
        this.migrator = migrator;
        this.layout = layout;
        this.byteBufAllocator = byteBufAllocator;
        this.parser = parser;
    }

    /**
     * Migration must finish first because it may create the file that loadDefaults then reads.
     */
    @Override
    public Promise<NodeConfig> load() {
        return
            migrator.migrate(this)
                .flatMap(this::loadDefaults);
    }

    @Override
    public Promise<NodeConfig> loadDefaults() {
        return Blocking.get(() -> Files.exists(layout.getConfigFile()))
                .flatMapIf(exists -> exists,
                 exists -> readFile(),
                 exists -> Promise.value(NodeConfig.defaults()))
                .mapError(ConfigException.class, e -> {
                    throw new ConfigFileException(layout.getConfigFile(), e);
            });

    }

    private Promise<NodeConfig> readFile() {
        Promise<AsynchronousFileChannel> open = FileIo.open(layout.getConfigFile(), StandardOpenOption.READ);
        return FileIo.read(open, byteBufAllocator, 8192)
                .map(buf -> {
                    try {
                        String text = buf.toString(StandardCharsets.UTF_8);
                        // Only zero-length text counts as empty; whitespace-only text reaches the
                        // parser and is rejected as not a mapping.
                        if (text.isEmpty()) {
                            return NodeConfig.defaults();
                        }
                        return parser.parse(text);
                    } finally {
                        // Released in finally so the buffer is freed whether parsing succeeds or
                        // throws.
                        buf.release();
                    }
                });
    }

    @Override
    public Operation save(NodeConfig configuration) {
        // flatten defers opening and serializing until the directories exist. TRUNCATE_EXISTING
        // keeps a shorter config from leaving old bytes at the end, and an invalid config makes
        // serialize throw, failing the operation.
        return Blocking.op(() ->
                Files.createDirectories(layout.getConfigFile().getParent()))
                .next(Operation.flatten(() -> {
                    Promise<AsynchronousFileChannel> open = FileIo.open(layout.getConfigFile(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

                    String text = parser.serialize(configuration);
                    ByteBuf byteBuf = Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
                    return FileIo.write(byteBuf, open);
                }));
    }
}
