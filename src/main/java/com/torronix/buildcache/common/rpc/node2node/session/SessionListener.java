/*
 * Hook called with a node's key when its session is removed; the default does nothing.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

public interface SessionListener {

    default void onSessionRemoved(String nodeKey) {}

}
