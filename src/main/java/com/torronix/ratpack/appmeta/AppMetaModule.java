/*
 * Guice module that installs the application-mode and version modules, so a single install brings
 * in both sets of bindings.
 */
package com.torronix.ratpack.appmeta;

import com.google.inject.AbstractModule;
import com.torronix.ratpack.appmeta.appmeta.ApplicationModeModule;
import com.torronix.ratpack.appmeta.version.VersionModule;

public final class AppMetaModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new ApplicationModeModule());
        install(new VersionModule());
    }

}
