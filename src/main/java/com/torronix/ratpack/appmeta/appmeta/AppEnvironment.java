package com.torronix.ratpack.appmeta.appmeta;

/**
 * The environment the application runs in.
 */
public enum AppEnvironment {
    DEV,
    PROD
}
