/*
 * Asks a controller whether it may support a node major version, and answers yes unless the
 * controller clearly says no. checkVersion fetches the version path under the controller address.
 * Only a 2xx reply that has the version header and a text body is read, and that body is parsed as
 * an integer. A connection failure becomes an RpcConnectionException naming the URL, and any other
 * error counts as supported.
 */
package com.torronix.buildcache.node.controller.client;

import com.google.common.primitives.Ints;

import java.net.URI;

import javax.inject.Inject;

import com.torronix.buildcache.rpc.error.RpcConnectionException;
import com.torronix.buildcache.rpc.node2controller.MaxNodeVersionHandler;

import ratpack.exec.Promise;
import ratpack.http.HttpUrlBuilder;
import ratpack.http.client.HttpClient;
import ratpack.http.client.ReceivedResponse;

final class ControllerVersionChecker {

    private final HttpClient httpClient;

    @Inject
    ControllerVersionChecker(HttpClient client) {
        this.httpClient = client;
    }

    Promise<Boolean> checkVersion(URI controllerAddress, int majorVersion) {
        URI path = buildVersionUrl(controllerAddress);
        return httpClient
            .get(path)
            .map(r -> {
                if (isVersionResponse(r)) {
                    String text = r.getBody().getText();
                    Integer version = Ints.tryParse(text);
                    // A body that does not parse counts as supported. For example, major version 5
                    // against a body of 4 gives false, and against 5 or 6 gives true.
                    return version == null || majorVersion <= version;
                } else {
                    return true;
                }
            })
            .mapError(e -> {
                if (RpcConnectionException.isConnectionFailure(e)) {
                    throw new RpcConnectionException("Unable to contact " + path, e);
                } else {
                    // any other failure is treated as the controller possibly supporting this version
                    return true;
                }
            });
    }

    private boolean isVersionResponse(ReceivedResponse r) {
        return r.getStatus().is2xx()
            && r.getHeaders().contains(MaxNodeVersionHandler.MAX_NODE_VERSION_HEADER)
            && r.getBody().getContentType().isText();
    }

    private URI buildVersionUrl(URI controllerAddress) {
        return HttpUrlBuilder
            .base(controllerAddress)
            .path(MaxNodeVersionHandler.PATH)
            .build();
    }
}
