package com.torronix.ratpack.internalinfo;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.Feature;

/**
 * Feature that controls whether or not to allow unauthenticated access to sensitive internal info
 * when the request originates from a loopback interface.
 */
@ConfigMarker
public interface AllowLocalAnonymousAccessToSensitiveInfoFeature extends Feature {
}
