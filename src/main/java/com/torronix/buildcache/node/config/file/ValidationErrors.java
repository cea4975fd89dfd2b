/*
 * Turns each networknt schema message into one sentence naming the property, with set wording for
 * unknown and missing properties and the library's own reason for all others. Property and reason
 * are split from the message text at the first colon-space.
 */
package com.torronix.buildcache.node.config.file;

import com.torronix.buildcache.node.config.file.errors.ConfigListException;
import com.torronix.ratpack.util.collection.CollectionUtil;
import com.networknt.schema.ValidationMessage;
import com.networknt.schema.ValidatorTypeCode;

import java.util.Set;

/**
 * Converts validation messages into {@link ConfigListException}.
 */
final class ValidationErrors {

    /**
     * Compared with each message's code to choose the wording.
     */
    private final static String additionalPropertiesCode = ValidatorTypeCode.ADDITIONAL_PROPERTIES.getErrorCode();
    private final static String requiredCode = ValidatorTypeCode.REQUIRED.getErrorCode();

    private ValidationErrors() {}

    /**
     * Throws the ConfigListException itself, one entry per message; a message without the
     * separator makes the parsing step throw IllegalStateException instead.
     */
    static ConfigListException toException(Set<ValidationMessage> validationMessages) {
        throw new ConfigListException(
                CollectionUtil.transform(validationMessages, v -> {
                    ParsedValidationMessage parsed = new ParsedValidationMessage(v);
                    String code = v.getCode();
                    if (code.equals(additionalPropertiesCode)) {
                        return "Property '" + parsed.property + "' is not a config property.";
                    } else if (code.equals(requiredCode)) {
                        return "Property '" + parsed.property + "' is missing but it is required.";
                    } else {
                        return "Property '" + parsed.property + "' is invalid: " + parsed.reason + ".";
                    }
                })
        );
    }

    private static class ParsedValidationMessage {
        final static private String separator = ": ";

        final String property;
        final String reason;

        public ParsedValidationMessage(ValidationMessage v) {
            String message = v.getMessage();
            // Example: '$.targetSize: is missing' gives property 'targetSize' and reason 'is
            // missing'; in '$: bad' the separator is at index 1, so the property is empty.
            int separatorIndex = message.indexOf(separator);
            if (separatorIndex == -1) {
                throw new IllegalStateException("Unexpected validation message: " + message);
            }
            // the property name follows a two-character path prefix, which a root-level "$" lacks
            this.property = message.substring(Math.min(2, separatorIndex), separatorIndex);
            this.reason = message.substring(separatorIndex + separator.length());
        }
    }

}
