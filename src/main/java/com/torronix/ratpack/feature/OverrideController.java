/*
 * Answers how one feature type is switched: ENABLED, DISABLED or DEFAULTED.
 */
package com.torronix.ratpack.feature;

interface OverrideController {

  public FeatureControl control(final Class<? extends Feature> featureType);

}
