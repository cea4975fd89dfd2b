/*
 * Registers a Jackson serializer that turns any Throwable into a JSON object with only two string
 * fields, "type" (the fully qualified class name) and "message"; the stack trace, causes and
 * suppressed exceptions are left out.
 */
package com.torronix.ratpack.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a Throwable as its class name and message only, leaving out the stack trace and causes.
 */
public final class ErrorSerializationModule extends SimpleModule {

    public ErrorSerializationModule() {
        super(ErrorSerializationModule.class.getSimpleName());
        // Registered for Throwable, so subclasses without a more specific serializer use it too.
        addSerializer(Throwable.class, new ThrowableSerializer());
    }

    private static final class ThrowableSerializer extends StdSerializer<Throwable> {

        ThrowableSerializer() {
            super(Throwable.class);
        }

        @Override
        public void serialize(Throwable value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            gen.writeStringField("type", value.getClass().getName());
            // A null message is written as JSON null rather than left out.
            gen.writeStringField("message", value.getMessage());
            gen.writeEndObject();
        }
    }
}
