/*
 * Describes the check-in/v1 call, whose request and response types both have no fields.
 */
package com.torronix.buildcache.rpc.node2controller;

@com.torronix.annotations.Internal
public final class CheckIn_1 extends Node2ControllerEndpoint<CheckIn_1.Request, CheckIn_1.Response> {

	CheckIn_1() {
		super("check-in/v1");
	}

	@com.torronix.annotations.Internal
	public static final class Request {

	}

	@com.torronix.annotations.Internal
	public static final class Response {

	}

}
