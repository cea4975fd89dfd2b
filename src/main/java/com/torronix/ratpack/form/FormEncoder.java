package com.torronix.ratpack.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.ratpack.encoding.Encoders;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a data object as an application/x-www-form-urlencoded body, the reverse of what
 * {@link FormBinder} reads.
 * <p>
 * The object goes through the given mapper first, so its Jackson annotations name the fields.
 * Null fields are left out, a list gives one pair per element, and names and values are URL
 * encoded (a space becomes '+').
 */
public final class FormEncoder {

    private FormEncoder() {
    }

    public static String encode(ObjectMapper objectMapper, Object formData) {
        JsonNode tree = objectMapper.valueToTree(formData);
        if (!tree.isObject()) {
            throw new IllegalArgumentException("Cannot form encode " + formData.getClass().getName() + ": it does not serialize as an object");
        }

        List<String> pairs = new ArrayList<>();
        tree.fields().forEachRemaining(field -> {
            JsonNode value = field.getValue();
            if (value.isArray()) {
                value.forEach(element -> addPair(pairs, field.getKey(), element));
            } else {
                addPair(pairs, field.getKey(), value);
            }
        });
        return String.join("&", pairs);
    }

    private static void addPair(List<String> pairs, String name, JsonNode value) {
        if (value.isNull() || value.isMissingNode()) {
            return;
        }
        // Scalars are written as their text; a nested object is written as its JSON.
        String text = value.isValueNode() ? value.asText() : value.toString();
        pairs.add(Encoders.urlEncode(name) + "=" + Encoders.urlEncode(text));
    }
}
