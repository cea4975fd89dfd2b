package com.torronix.ratpack.appmeta.appmeta;

/**
 * Who the application is offered to.
 */
public enum Visibility {
    PUBLIC,
    PRIVATE
}
