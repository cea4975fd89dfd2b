/*
 * Registers three Pardot features over one shared PardotConfig, each enabled by a different set of
 * non-empty fields, and binds the tracking script. It also provides singleton CookieLinker and
 * FormSubmitter instances that are the real Pardot clients when their feature is enabled and the
 * no-op implementations otherwise.
 */
package com.torronix.ratpack.usertracking.pardot;

import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;

public final class PardotModule extends AbstractModule {

    @Override
    protected void configure() {
        requireBinding(PardotConfig.class);

        // Page tracking needs both the account id and the campaign id.
        ConfigFeature.register(PardotTrackingFeature.class, binder(), s -> s
            .includeAudience(Visibility.PRIVATE)
            .whenContext(m -> true)
            .whenConfig(c -> !Strings.isNullOrEmpty(c.trackingAccountId) && !Strings.isNullOrEmpty(c.trackingCampaignId)));

        // Cookie linking also needs its base URL; for example, with both ids set and
        // cookieLinkingBaseUrl empty, tracking is on and linking is off.
        ConfigFeature.register(PardotCookieLinkingFeature.class, binder(), s -> s
            .includeAudience(Visibility.PRIVATE)
            .whenContext(m -> true)
            .whenConfig(c -> !Strings.isNullOrEmpty(c.trackingAccountId) && !Strings.isNullOrEmpty(c.trackingCampaignId) && !Strings.isNullOrEmpty(c.cookieLinkingBaseUrl)));

        // Form handling depends only on formHandlerBaseUrl, whatever the tracking ids hold.
        ConfigFeature.register(PardotFormHandlerFeature.class, binder(), s -> s
            .includeAudience(Visibility.PRIVATE)
            .whenContext(m -> true)
            .whenConfig(c -> !Strings.isNullOrEmpty(c.formHandlerBaseUrl)));

        bind(PardotTrackingScript.class);
    }

    @Provides
    @Singleton
    CookieLinker provideCookieLinker(PardotCookieLinkingFeature pardotCookieLinkingFeature, Injector injector) {
        // The instance is fetched from the injector only in the enabled branch, so
        // PardotCookieLinker and its URI.create call are never constructed when the feature is
        // off.
        return pardotCookieLinkingFeature.isEnabled() ? injector.getInstance(PardotCookieLinker.class) : CookieLinker.NOOP;
    }

    @Provides
    @Singleton
    FormSubmitter provideFormSubmitter(PardotFormHandlerFeature pardotFormHandlerFeature, Injector injector) {
        // Same pattern as the cookie linker, so an empty formHandlerBaseUrl is never parsed.
        return pardotFormHandlerFeature.isEnabled() ? injector.getInstance(PardotFormSubmitter.class) : FormSubmitter.NOOP;
    }

}
