/*
 * Guice module that provides the node's version as a singleton VersionHolder. The version is
 * parsed once from the application identity's version string; configure adds no bindings of its
 * own.
 */
package com.torronix.buildcache.node.version;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.common.version.VersionHolder;
import com.torronix.ratpack.appmeta.version.ApplicationIdentity;

public final class VersionModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    /**
     * Singleton scope means NodeVersion.parse runs only on the first injection.
     */
    @Provides
    @Singleton
    VersionHolder provideAppVersion(ApplicationIdentity applicationIdentity) {
        return new VersionHolder(NodeVersion.parse(applicationIdentity.version));
    }
}
