/*
 * Fixes the node API base path, so each subclass supplies only its own relative path, such as
 * sign-in/v1.
 */
package com.torronix.buildcache.rpc.node2controller;

import com.torronix.buildcache.rpc.meta.RpcDescriptor;

abstract class Node2ControllerEndpoint<REQ, RES> extends RpcDescriptor<REQ, RES> {

	Node2ControllerEndpoint(String path) {
		super(Node2ControllerEndpoints.BASE_PATH, path);
	}
}
