/*
 * Node-to-node RPC action served under the shared node-to-node base path; its handlers are
 * Node2NodeHandler instances, its session type is SessionToken, and sessions are resolved by
 * SessionTokenResolver.
 */
package com.torronix.buildcache.common.rpc.node2node;

import com.google.inject.Singleton;
import com.torronix.buildcache.common.rpc.base.RpcHandlerAction;
import com.torronix.buildcache.common.rpc.node2node.session.SessionTokenResolver;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;

@Singleton
public final class Node2NodeEndpoint extends RpcHandlerAction<SessionToken, Node2NodeHandler<?, ?>, SessionTokenResolver> {

    @Override
    protected String basePath() {
        return Node2NodeEndpoints.BASE_PATH;
    }

}
