/*
 * Validates a JSON tree against a draft-4 JSON Schema that jjschema generates from a Java class
 * and the networknt library compiles. The schema is regenerated on every call, so no state is kept
 * between validations.
 */
package com.torronix.buildcache.node.config.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.reinert.jjschema.v1.JsonSchemaFactory;
import com.github.reinert.jjschema.v1.JsonSchemaV4Factory;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.ValidationMessage;

import java.util.Set;

import javax.inject.Singleton;

@Singleton
final class SchemaValidator {

    public <T> Set<ValidationMessage> validate(JsonNode value, Class<T> type) {
        return createSchema(type).validate(value);
    }

    private static <T> JsonSchema createSchema(Class<T> type) {
        JsonSchemaFactory schemaFactory = new JsonSchemaV4Factory();
        schemaFactory.setAutoPutDollarSchema(true);

        JsonNode schemaAsJsonNode = schemaFactory.createSchema(type);

        com.networknt.schema.JsonSchemaFactory instance = com.networknt.schema.JsonSchemaFactory.getInstance();
        return instance.getSchema(schemaAsJsonNode);
    }
}
