/*
 * Mutable settings read by the handler: the request body size limit and the access control used to
 * authenticate requests.
 */
package com.torronix.buildcache.core.access;

public interface CacheConfig {

    long getMaxArtifactSize();

    void setMaxArtifactSize(long maxArtifactSize);

    void setAccessControl(AccessControl accessControl);

    AccessControl getAccessControl();

}
