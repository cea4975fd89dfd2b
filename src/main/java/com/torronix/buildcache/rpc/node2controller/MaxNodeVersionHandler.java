package com.torronix.buildcache.rpc.node2controller;

import io.netty.util.AsciiString;

import ratpack.handling.Context;
import ratpack.handling.Handler;

/**
 * Reports the maximum node version, both in the {@link #MAX_NODE_VERSION_HEADER} header and in the response body.
 */
public final class MaxNodeVersionHandler implements Handler {
	/**
	 * Node2ControllerEndpoints.BASE_PATH plus "/max-node-version".
	 */
	public static final String PATH = Node2ControllerEndpoints.BASE_PATH + "/max-node-version";
	public static final AsciiString MAX_NODE_VERSION_HEADER = AsciiString.cached("X-Max-Node-Version");
	private final String maxNodeVersion;

	/**
	 * Kept as a decimal string, for example 3 becomes "3", and used for both the header and the
	 * body.
	 */
	public MaxNodeVersionHandler(int version) {
		this.maxNodeVersion = Integer.toString(version);
	}

	@Override
	public void handle(Context ctx) {
		ctx
			.header(MAX_NODE_VERSION_HEADER, maxNodeVersion)
			.render(maxNodeVersion);
	}
}
