/*
 * Immutable record of a signed-in parent: the spec used, when sign-in succeeded, the token for
 * later calls, and the version the parent reported.
 */
package com.torronix.buildcache.common.parent;

import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import java.time.Instant;

/**
* A reference to a parent node that has been signed in.
*/
public final class ParentSession {
    public final ConnectionSpec connectionSpec;
    public final Instant establishedAt;
    /**
     * The sign-in service attaches this to each RPC it sends while this session's state is
     * current.
     */
    public final RpcSessionToken sessionToken;
    public final NodeVersion nodeVersion;

    public ParentSession(ConnectionSpec connectionSpec, Instant establishedAt, RpcSessionToken sessionToken, NodeVersion nodeVersion) {
        this.connectionSpec = connectionSpec;
        this.establishedAt = establishedAt;
        this.sessionToken = sessionToken;
        this.nodeVersion = nodeVersion;
    }

    public static class SessionHolder {

    }
}
