package com.torronix.ratpack.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Object mappers that know Optional, Guava collections and java.time. Times are written as epoch
 * milliseconds.
 */
public final class JsonMapper {

    private JsonMapper() {
    }

    /**
     * The mapper the application binds as its ObjectMapper.
     */
    public static ObjectMapper objectMapper() {
        return create();
    }

    public static ObjectMapper create() {
        return configure(new ObjectMapper());
    }

    /**
     * A mapper for another format, such as Smile.
     */
    public static ObjectMapper create(JsonFactory jsonFactory) {
        return configure(new ObjectMapper(jsonFactory));
    }

    private static ObjectMapper configure(ObjectMapper objectMapper) {
        return objectMapper
            .registerModule(new Jdk8Module())
            .registerModule(new GuavaModule())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }
}
