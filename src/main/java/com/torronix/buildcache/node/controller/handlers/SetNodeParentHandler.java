/*
 * Applies the parent node that the controller assigns to this node. A request without a parent
 * clears the connection spec. A request with a parent builds a new ConnectionSpec from this node's
 * registration key, the parent's key and secret, a resolved address and the preemptive flag, and
 * hands it to the parent session view. The response is empty either way.
 */
package com.torronix.buildcache.node.controller.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.builtin.BuiltIn;
import com.torronix.buildcache.common.parent.ConnectionSpec;
import com.torronix.buildcache.common.parent.ParentSessionView;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.controller.endpoints.ControllerEndpoint;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.rpc.controller2node.ControllerApi;
import com.torronix.buildcache.rpc.controller2node.SetNodeParent_2;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.shared.NodeParent_1;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;
import ratpack.handling.Context;

@Singleton
final class SetNodeParentHandler extends ControllerEndpoint<SetNodeParent_2.Request, SetNodeParent_2.Response> {

    private static final Logger LOG = LoggerFactory.getLogger(SetNodeParentHandler.class);

    private final ParentSessionView parentSessionManager;
    private final NodeSettingsManager settingsManager;

    @Inject
    SetNodeParentHandler(
        ParentSessionView parentNodeSessionManager,
        NodeSettingsManager settingsManager) {
        super(ControllerApi.setNodeParent2);
        this.parentSessionManager = parentNodeSessionManager;
        this.settingsManager = settingsManager;
    }

    @Override
    public Promise<SetNodeParent_2.Response> handle(
        Context ctx,
        SetNodeParent_2.Request request,
        RpcSessionToken sessionToken
    ) {
        LOG.info("Received parent command {}", request.parent);
        NodeParent_1 nodeParent = request.parent;
        // A null parent is how the controller detaches the node; the spec is set to null rather
        // than left as it was.
        if (nodeParent == null) {
            LOG.info("Clearing parent node setting");
            parentSessionManager.updateConnectionSpec(null);
        } else {
            LOG.info("Setting parent node to {} (preemptive: {})", nodeParent.key, request.preemptive);
            NodeRegistrationSettings registration = settingsManager.getRegistrationSettings();
            // The registration key is needed to build the spec. Throwing here happens before
            // updateConnectionSpec is called, so the existing parent setting stays unchanged and
            // the promise is never created.
            if (registration == null) {
                throw new IllegalStateException("Set parent request received, but node has no registration");
            }
            parentSessionManager.updateConnectionSpec(
                new ConnectionSpec(
                    registration.key,
                    nodeParent.secret,
                    nodeParent.key,
                    resolveParentAddress(nodeParent),
                    request.preemptive)
            );
        }
        // The update above runs before this value is returned, so the reply is sent only after the
        // connection spec has been replaced.
        return Promise.value(new SetNodeParent_2.Response());
    }

    // The built-in parent is reached through the controller's address when the node is registered.
    private URI resolveParentAddress(NodeParent_1 nodeParent) {
        NodeRegistrationSettings registration = settingsManager.getRegistrationSettings();
        // Registration is read again here. If it is absent, the built-in key falls back to the
        // address sent in the request; from handle it has already been checked for non-null.
        if (BuiltIn.key.equals(nodeParent.key) && registration != null) {
            return registration.controllerAddress;
        } else {
            return nodeParent.address;
        }
    }
}
