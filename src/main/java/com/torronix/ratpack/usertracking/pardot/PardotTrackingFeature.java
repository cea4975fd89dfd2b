/*
 * Feature type for the page tracking script, read by PardotTrackingScript; it is public and marked
 * for tests.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.google.common.annotations.VisibleForTesting;
import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
@VisibleForTesting
public interface PardotTrackingFeature extends ConfigFeature<PardotConfig> {
}
