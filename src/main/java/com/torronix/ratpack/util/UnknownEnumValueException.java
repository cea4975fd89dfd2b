package com.torronix.ratpack.util;

/**
 * Thrown by a switch over an enum that meets a constant it has no case for.
 */
public final class UnknownEnumValueException extends IllegalStateException {

    public UnknownEnumValueException(Enum<?> value) {
        super("Unknown value " + value + (value == null ? "" : " of enum " + value.getDeclaringClass().getName()));
    }
}
