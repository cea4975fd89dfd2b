/*
 * Describes the authenticate-node2node/v1 call under the node API base path. The request carries a
 * node key and secret, both constrained non-empty. The response holds one required result code.
 */
package com.torronix.buildcache.rpc.node2controller;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@com.torronix.annotations.Internal
public final class AuthenticateNode2Node_1 extends Node2ControllerEndpoint<AuthenticateNode2Node_1.Request, AuthenticateNode2Node_1.Response> {

	/**
	 * Package-private, so instances are made within this package, such as the constant in
	 * Node2ControllerEndpoints.
	 */
	AuthenticateNode2Node_1() {
		super("authenticate-node2node/v1");
	}

	@com.torronix.annotations.Internal
	public static final class Request {

		@NotEmpty
		public final String nodeKey;

		@NotEmpty
		public final String nodeSecret;

		public Request(
			@JsonProperty("nodeKey") String nodeKey,
			@JsonProperty("nodeSecret") String nodeSecret
		) {
			this.nodeKey = nodeKey;
			this.nodeSecret = nodeSecret;
		}
	}

	@com.torronix.annotations.Internal
	public static final class Response {

		@NotNull
		public final AuthenticateResult result;

		/**
		 * Jackson builds responses through this constructor, mapping the "result" property.
		 */
		public Response(
			@JsonProperty("result") Response.AuthenticateResult result
		) {
			this.result = result;
		}

		public enum AuthenticateResult {
			OK,
			UNKNOWN_NODE,
			NOT_ENABLED,
			INCORRECT_SECRET,
		}
	}
}
