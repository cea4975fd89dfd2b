/*
 * Registers the email-sender feature toggle and binds EmailSender to either the real HTTP sender
 * or a log-only sender, depending on whether that feature is enabled.
 */
package com.torronix.ratpack.email;

import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.ratpack.appmeta.appmeta.AppEnvironment;
import com.torronix.ratpack.appmeta.appmeta.Visibility;
import com.torronix.ratpack.feature.ConfigFeature;

public final class EmailModule extends AbstractModule {

    @Override
    protected void configure() {
        // The spec names the private audience, the DEV environment and a condition that the config
        // has a non-empty API key.
        ConfigFeature.register(EmailSenderFeature.class, binder(),
                s -> s.includeAudience(Visibility.PRIVATE)
                        .includeEnvironments(AppEnvironment.DEV)
                        .whenConfig(c -> !Strings.isNullOrEmpty(c.getApiKey()))
        );
    }

    @Provides
    @Singleton
    EmailSender provideEmailSender(EmailSenderFeature emailSenderFeature, Provider<MandrillEmailSender> emailSenderProvider) {
        // Provider.get runs only in the enabled branch, so MandrillEmailSender and its
        // dependencies are constructed only when the feature is on. @Singleton fixes the choice
        // once.
        return emailSenderFeature.isEnabled() ? emailSenderProvider.get() : new LoggingEmailSender();
    }
}
