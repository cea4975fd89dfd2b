/*
 * Resolves a session token. An empty result makes the endpoint reject the call.
 */
package com.torronix.buildcache.rpc.meta.server;

import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import java.util.Optional;

import ratpack.exec.Promise;

public interface SessionValidator<T> {

	Promise<Optional<T>> findSession(RpcSessionToken sessionToken);

}
