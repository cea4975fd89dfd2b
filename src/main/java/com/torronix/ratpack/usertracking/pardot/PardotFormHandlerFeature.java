/*
 * Feature type over PardotConfig that PardotModule uses to choose the form submitter.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
interface PardotFormHandlerFeature extends ConfigFeature<PardotConfig> {
}
