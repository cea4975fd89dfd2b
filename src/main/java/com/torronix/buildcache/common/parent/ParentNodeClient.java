package com.torronix.buildcache.common.parent;

import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;

import java.util.Optional;

import ratpack.exec.Promise;

public interface ParentNodeClient {

    /**
     * Send a request to the parent node with which the client holds a session.
     * If there is no session, the promise yields an empty optional.
     */
    <REQ, RES> Promise<Optional<NodeResponse<RES>>> sendRequest(RpcDescriptor<REQ, RES> descriptor, REQ request);

    /**
     * The parent's version as reported at sign-in; empty while there is no session.
     */
    Optional<NodeVersion> getNodeVersion();
}
