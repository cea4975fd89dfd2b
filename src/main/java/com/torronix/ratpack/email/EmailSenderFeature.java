/*
 * Feature toggle whose conf() yields a MandrillConfig.
 */
package com.torronix.ratpack.email;

import com.torronix.annotations.ConfigMarker;
import com.torronix.ratpack.feature.ConfigFeature;

@ConfigMarker
interface EmailSenderFeature extends ConfigFeature<MandrillConfig> {
}
