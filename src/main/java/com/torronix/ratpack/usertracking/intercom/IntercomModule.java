/*
 * Wires Intercom: Guice fails injector creation unless a Config binding exists, the feature is
 * registered with its enablement rules, and the snippet class is bound.
 */
package com.torronix.ratpack.usertracking.intercom;

import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.torronix.ratpack.feature.ConfigFeature;

public final class IntercomModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(IntercomFeature.Config.class);

        // Both context predicates are constants, so the deciding input is appId; null and "" both
        // count as absent.
        ConfigFeature.register(IntercomFeature.class, binder(), s -> s
                .overridableWhen(m -> false)
                .whenContext(m -> true)
                .whenConfig(c -> !Strings.isNullOrEmpty(c.getAppId())));

        bind(IntercomSnippet.class);
    }
}
