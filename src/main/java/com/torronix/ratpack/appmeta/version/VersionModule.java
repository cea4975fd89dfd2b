/*
 * Binds AppStartTime as an eager singleton, so it is built with the injector rather than on first
 * use, and binds BuildStamp.
 */
package com.torronix.ratpack.appmeta.version;

import com.google.inject.AbstractModule;

public final class VersionModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(AppStartTime.class).asEagerSingleton();
        bind(BuildStamp.class);
    }

}
