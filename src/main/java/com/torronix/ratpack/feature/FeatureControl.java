/*
 * Per-feature switch: force on, force off, or keep the computed value.
 */
package com.torronix.ratpack.feature;

public enum FeatureControl {

    DEFAULTED, ENABLED, DISABLED

}
