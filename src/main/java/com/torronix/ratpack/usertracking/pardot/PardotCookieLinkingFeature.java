/*
 * Feature type over PardotConfig that PardotModule uses to choose the cookie linker.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
interface PardotCookieLinkingFeature extends ConfigFeature<PardotConfig> {
}
