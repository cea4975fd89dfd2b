/*
 * Guice module whose singleton provider builds the ApplicationMode once from server config keys
 * under /mode, falling back to a default for each absent key.
 */
package com.torronix.ratpack.appmeta.appmeta;

import com.google.common.base.MoreObjects;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import ratpack.server.ServerConfig;

public final class ApplicationModeModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    ApplicationMode provideApplicationMode(ServerConfig serverConfig) {
        Visibility audience = MoreObjects.firstNonNull(serverConfig.get("/mode/audience", Visibility.class), Visibility.PUBLIC);

        // The env default follows Ratpack's development flag: development gives DEV, otherwise
        // PROD.
        AppEnvironment defaultEnv = serverConfig.isDevelopment() ? AppEnvironment.DEV : AppEnvironment.PROD;
        AppEnvironment env = MoreObjects.firstNonNull(serverConfig.get("/mode/env", AppEnvironment.class), defaultEnv);

        // This is derived from the resolved env, including one set in config. So /mode/env set to
        // DEV with no /mode/unstable gives unstable true, while PROD gives false.
        boolean defaultUnstable = env == AppEnvironment.DEV;
        boolean unstable = MoreObjects.firstNonNull(serverConfig.get("/mode/unstable", Boolean.class), defaultUnstable);

        return new ApplicationMode(audience, env, unstable);
    }

}
