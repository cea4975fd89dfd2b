/*
 * Turns objects into JSON text, JSON bytes or Smile bytes and back. Each object is checked with
 * the validator's default groups: before writing on the way out, after parsing on the way in. Each
 * public method picks a Format constant and hands its ready-made writer or mapper to a shared
 * private helper, so JSON and Smile follow identical Jackson settings. Jackson failures are
 * wrapped in SerializationException or DeserializationException, while validation failures reach
 * the caller as the declared ConstraintViolationException.
 */
package com.torronix.buildcache.rpc.meta.codec;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.google.common.reflect.TypeToken;
import com.torronix.ratpack.json.ErrorSerializationModule;
import com.torronix.ratpack.validation.Validator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.validation.ConstraintViolationException;

public class Codec {

    /**
     * Each constant builds one configured mapper and a writer from it when the enum loads, and all
     * callers share them; only the underlying factory differs.
     */
    private enum Format {
        JSON(new ObjectMapper()),
        SMILE(new ObjectMapper(new SmileFactory()));

        private final ObjectMapper mapper;
        private final ObjectWriter writer;

        Format(ObjectMapper objectMapper) {
            this.mapper = configure(objectMapper);
            // The writer is taken after configure, so it inherits every setting and module
            // registered there.
            this.writer = mapper.writer();
        }

        /**
         * Both formats get the same settings: beans with no properties are written instead of
         * failing, input missing a constructor-bound property is rejected, and java.time values
         * written or read as numbers use milliseconds rather than nanoseconds.
         */
        private static ObjectMapper configure(ObjectMapper objectMapper) {
            return objectMapper
                    .setDefaultPrettyPrinter(new DefaultPrettyPrinter())
                    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                    .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES)
                    .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
                    .disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)
                    .registerModule(new ErrorSerializationModule())
                    .registerModule(new JavaTimeModule())
                    .registerModule(new AfterburnerModule());
        }
    }

    /**
     * The constructor is private, so this is the only instance; CodecModule binds it for
     * injection.
     */
    public static final Codec DEFAULT = new Codec();

    private final Validator validator;

    private Codec() {
        this.validator = new Validator();
    }

    public ByteBuf serializeToJsonBuffer(Object object, ByteBufAllocator allocator) throws SerializationException, ConstraintViolationException {
        return writeToBuffer(object, Format.JSON.writer, allocator);
    }

    public String serializeToJson(Object obj) throws SerializationException, ConstraintViolationException {
        return writeToString(obj, Format.JSON.writer);
    }

    /**
     * Validation runs first, so an invalid object never reaches Jackson; any write error is
     * rethrown as SerializationException with the original as cause.
     */
    private String writeToString(Object object, ObjectWriter writer) {
        validator.defaultGroups(object);
        try {
            return writer.writeValueAsString(object);
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    public ByteBuf serializeToSmile(Object object, ByteBufAllocator allocator) throws SerializationException, ConstraintViolationException {
        return writeToBuffer(object, Format.SMILE.writer, allocator);
    }

    /**
     * Validation runs before allocation, so an invalid object throws without taking a buffer. On a
     * write failure the buffer is released before the error is wrapped, so the caller owns a
     * buffer only when one is returned.
     */
    private ByteBuf writeToBuffer(Object object, ObjectWriter writer, ByteBufAllocator allocator) throws SerializationException, ConstraintViolationException {
        validator.defaultGroups(object);

        ByteBuf buffer = allocator.buffer();
        OutputStream outputStream = new ByteBufOutputStream(buffer);
        try {
            writer.writeValue(outputStream, object);
            return buffer;
        } catch (Exception e) {
            buffer.release();
            throw new SerializationException(e);
        }
    }

    public <T> T deserializeFromJsonBuffer(TypeToken<T> type, ByteBuf buffer) throws DeserializationException, ConstraintViolationException {
        return readFromBuffer(type, buffer, Format.JSON.mapper);
    }

    public <T> T deserializeFromJson(TypeToken<T> type, String json) throws DeserializationException, ConstraintViolationException {
        return readFromString(type, json, Format.JSON.mapper);
    }

    public <T> T deserializeFromSmile(TypeToken<T> type, ByteBuf buffer) throws DeserializationException, ConstraintViolationException {
        return readFromBuffer(type, buffer, Format.SMILE.mapper);
    }

    /**
     * Parsing comes before validation because the constraints apply to the decoded object: a
     * malformed payload gives DeserializationException, a well-formed but invalid one gives
     * ConstraintViolationException.
     */
    private <T> T readFromBuffer(TypeToken<T> type, ByteBuf buffer, ObjectMapper mapper) throws DeserializationException, ConstraintViolationException {
        T t = parseBuffer(type, buffer, mapper);
        validator.defaultGroups(t);
        return t;
    }

    private <T> T readFromString(TypeToken<T> type, String str, ObjectMapper mapper) throws DeserializationException, ConstraintViolationException {
        T t = parseString(type, str, mapper);
        validator.defaultGroups(t);
        return t;
    }

    /**
     * Reading advances the buffer's reader index; the stream is not closed and the buffer is not
     * released here, so the caller keeps ownership.
     */
    private <T> T parseBuffer(TypeToken<T> type, ByteBuf buffer, ObjectMapper mapper) {
        InputStream inputStream = new ByteBufInputStream(buffer);
        try {
            return mapper.readValue(inputStream, toJavaType(type, mapper));
        } catch (Exception e) {
            throw new DeserializationException(e);
        }
    }

    private <T> T parseString(TypeToken<T> type, String str, ObjectMapper mapper) {
        try {
            return mapper.readValue(str, toJavaType(type, mapper));
        } catch (Exception e) {
            throw new DeserializationException(e);
        }
    }

    /**
     * Uses the token's full generic type, so TypeToken<List<String>> yields a list-of-String
     * JavaType rather than a raw List with untyped elements.
     */
    private <T> JavaType toJavaType(TypeToken<T> type, ObjectMapper mapper) {
        return mapper.getTypeFactory().constructType(type.getType());
    }
}
