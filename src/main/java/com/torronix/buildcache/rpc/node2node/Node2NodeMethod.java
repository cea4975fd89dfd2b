/*
 * Base for the node-to-node descriptors; it prefixes each method path with the shared base path.
 */
package com.torronix.buildcache.rpc.node2node;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

abstract class Node2NodeMethod<REQ, RES> extends RpcDescriptor<REQ, RES> {
    Node2NodeMethod(String path) {
        super(Node2NodeEndpoints.BASE_PATH, path);
    }
}
