/*
 * Holds one shared descriptor instance for each of the four node API calls, all under BASE_PATH.
 * The private constructor means the holder itself is never instantiated.
 */
package com.torronix.buildcache.rpc.node2controller;

@SuppressWarnings("unused")
public final class Node2ControllerEndpoints {

	private Node2ControllerEndpoints() {

	}

	public static final String BASE_PATH = "cache-admin/node-api";

	public static final Node2ControllerSignIn_1 SIGN_IN = new Node2ControllerSignIn_1();
	public static final CacheEvents_1 CACHE_EVENTS = new CacheEvents_1();
	public static final CheckIn_1 CHECK_IN = new CheckIn_1();
	public static final AuthenticateNode2Node_1 AUTHENTICATE_NODE = new AuthenticateNode2Node_1();
}
