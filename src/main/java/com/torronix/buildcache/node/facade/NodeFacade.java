/*
 * Asynchronous actions on a cache node: purge its contents, change target size, maximum artifact
 * size or credentials, and read a snapshot of settings and current usage.
 */
package com.torronix.buildcache.node.facade;

import com.torronix.buildcache.common.operation.SetCredentialsCommand;
import com.torronix.buildcache.common.operation.SetMaxArtifactSizeCommand;
import com.torronix.buildcache.common.operation.SetTargetSizeCommand;
import com.torronix.buildcache.node.ui.CacheStateSnapshot;

import ratpack.exec.Operation;
import ratpack.exec.Promise;

public interface NodeFacade {

    Operation clearCache();

    Operation setTargetSize(SetTargetSizeCommand command);

    Operation setMaxArtifactSize(SetMaxArtifactSizeCommand command);

    Operation setCredentials(SetCredentialsCommand command);

    Promise<CacheStateSnapshot> getNodeState();

}
