/*
 * Singleton default settings. Its initial access control lets anyone read and write anonymously,
 * because it configures no users and sets the anonymous permission to READ_WRITE.
 */
package com.torronix.buildcache.core.access;

import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class DefaultCacheConfig implements CacheConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCacheConfig.class);

    /**
     * Stays 0 until setMaxArtifactSize is called. The handler passes this value as the request
     * body limit.
     */
    private long maxArtifactSize;
    private AccessControl accessControl = AccessControl.create(s -> s.withAnonymousPermission(Permission.READ_WRITE));

    @Override
    public long getMaxArtifactSize() {
        return maxArtifactSize;
    }

    @Override
    public void setMaxArtifactSize(long maxArtifactSize) {
        LOGGER.info("Max artifact size set to {}", maxArtifactSize);
        this.maxArtifactSize = maxArtifactSize;
    }

    @Override
    public AccessControl getAccessControl() {
        return accessControl;
    }

    @Override
    public void setAccessControl(AccessControl accessControl) {
        this.accessControl = accessControl;
    }
}
