/*
 * Declares the health check alert feature flag, which HealthCheckModule binds.
 */
package com.torronix.ratpack.health;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.Feature;

@ConfigMarker
public interface HealthCheckAlertFeature extends Feature {
}
