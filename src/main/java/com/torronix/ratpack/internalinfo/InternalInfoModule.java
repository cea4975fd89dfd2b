/*
 * Wires up the Internal Info handlers, the auth handler and the two features they read.
 */
package com.torronix.ratpack.internalinfo;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;
import com.torronix.ratpack.feature.Feature;
import com.torronix.ratpack.feature.FeatureSpec;

/**
 * Binds Internal Info routes.
 */
public final class InternalInfoModule extends AbstractModule {

    @Override
    protected void configure() {
        // Makes injector creation fail unless another module binds the Config that the feature and
        // handlers depend on.
        requireBinding(InternalInfoFeature.Config.class);

        ConfigFeature.register(InternalInfoFeature.class, binder(), FeatureSpec::forAllEnvironments);
        Feature.bind(AllowLocalAnonymousAccessToSensitiveInfoFeature.class, binder(), builder ->
            builder.disabledFor(AppEnvironment.PROD, Visibility.PUBLIC).enabledForEnvs(AppEnvironment.DEV));

        bind(InternalInfoHandlers.class);
        bind(SensitiveInfoAuthHandler.class);
        // Declaring the set binder with no elements lets Set<SensitiveInfoProvider> be injected
        // into InternalInfoHandlers even when no provider is registered.
        Multibinder.newSetBinder(binder(), SensitiveInfoProvider.class);
    }
}
