/*
 * Reads a whole file and decodes it from Jackson's binary Smile format into a requested type,
 * returning a promise. Failures turn into the caller's defaults rather than an error: a missing
 * file quietly, any other problem with a warning that includes the exception.
 */
package com.torronix.buildcache.node.config.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.google.common.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.CompositeByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.file.FileIo;

import com.torronix.ratpack.json.JsonMapper;

@Singleton
final class SmileFileLoader {
    
    private static final Logger log = LoggerFactory.getLogger(SmileFileLoader.class);
    
    private final ByteBufAllocator byteBufAllocator;
    private final ObjectMapper mapper = JsonMapper.create(new SmileFactory());

    @Inject
    SmileFileLoader(ByteBufAllocator byteBufAllocator) {
        this.byteBufAllocator = byteBufAllocator;
    }

    /**
     * The NoSuchFileException handler comes first so a missing file is not logged as a warning;
     * the supplier may return null, as ConfigMigrator's do.
     */
    public <T> Promise<T> load(Class<T> type, Path file, Supplier<T> defaults) {
        Promise<AsynchronousFileChannel> open = FileIo.open(file, StandardOpenOption.READ);
        return FileIo.read(open, byteBufAllocator, 10000)
            .flatMap(buffer -> readDeferred(mapper, type, buffer))
            .onYield(() -> log.info("Loading {} from {}", type.getSimpleName(), file))
            .mapError(NoSuchFileException.class, e -> defaults.get())
            .mapError(err -> {
                log.warn("Error loading {} from {}, will use defaults", type.getSimpleName(), file, err);
                return defaults.get();
            });
    }

    /**
     * The type goes through TypeToken so Jackson constructs a full JavaType before reading the
     * buffer as a stream.
     */
    private <T> T readValue(ObjectMapper mapper, TypeToken<T> typeToken, ByteBuf byteBuf) throws IOException {
        InputStream inputStream = new ByteBufInputStream(byteBuf);
        return mapper.readValue(inputStream, mapper.getTypeFactory().constructType(typeToken.getType()));
    }

    private <T> Promise<T> readDeferred(ObjectMapper mapper, Class<T> type, CompositeByteBuf buffer) {
        // The buffer is released when the promise closes, after the value has been read from it or
        // the read has failed.
        return Promise.sync(() -> readValue(mapper, TypeToken.of(type), buffer)).close(buffer::release);
    }
}
