/*
 * Session identity attached to node-to-node requests: the signed-in node's key and its version,
 * both fixed at construction.
 */
package com.torronix.buildcache.common.rpc.node2node;

import com.torronix.buildcache.common.version.NodeVersion;

public final class SessionToken {

    public final String key;
    public final NodeVersion version;

    public SessionToken(String key, NodeVersion version) {
        this.key = key;
        this.version = version;
    }

}
