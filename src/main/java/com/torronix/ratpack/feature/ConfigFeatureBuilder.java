package com.torronix.ratpack.feature;

/**
 * The spec handed to {@link ConfigFeature#register}.
 */
public interface ConfigFeatureBuilder<C> extends FeatureSpec<C> {
}
