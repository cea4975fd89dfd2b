/*
 * Keeps one session per node key in a concurrent map. A session is created at sign-in with a
 * random session key and the node's version. Incoming tokens are matched by both node key and
 * session key. Invalidation removes the entry and then notifies listeners.
 */
package com.torronix.buildcache.common.rpc.node2node.session;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.session.SessionKey;
import com.torronix.buildcache.common.rpc.node2node.SessionToken;
import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.ratpack.ids.UniqueId;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Promise;

@Singleton
public final class SessionManager {

    private static final Logger LOG = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Keyed by node key, so a second sign-in from the same node replaces the earlier session, and
     * the earlier token stops matching.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    private final SessionListenerNotifier listenerNotifier;

    @Inject
    SessionManager(SessionListenerNotifier listenerNotifier) {
        this.listenerNotifier = listenerNotifier;
    }

    /**
     * The returned token encodes both the node key and the fresh session key; findSession decodes
     * it again through SessionKey.
     */
    Promise<RpcSessionToken> signIn(String nodeKey, NodeVersion version) {
        return UniqueId.randomPromise().map(sessionKey -> {
            String sessionKeyString = sessionKey.getValue();
            LOG.info("{} (v{}) signed in", nodeKey, version.format());
            sessions.put(nodeKey, new Session(sessionKeyString, version));
            return SessionKey.of(nodeKey, sessionKeyString).toToken();
        });
    }

    @VisibleForTesting
    public Optional<SessionToken> findSession(RpcSessionToken token) {
        // Empty when the token cannot be parsed, when the node has no session, or when the session
        // key differs. In those cases toSessionToken returns null, and Optional.map turns that
        // into empty.
        return SessionKey.fromToken(token).map(this::toSessionToken);
    }

    public void invalidate(String nodeKey) {
        Session session = sessions.remove(nodeKey);
        // Listeners are notified only when a session was actually removed; a repeated invalidate
        // for the same node only logs a warning.
        if (session == null) {
            LOG.warn("Attempted to invalidate non existent session for {}", nodeKey);
        } else {
            listenerNotifier.notifyInvalidated(nodeKey);
            LOG.info("Removed session {} for child node {}", session, nodeKey);
        }
    }

    private SessionToken toSessionToken(SessionKey token) {
        Session maybeSession = sessions.get(token.nodeKey);
        // Comparing the session key as well rejects a token issued before the node signed in
        // again, even though its node key still matches.
        if (maybeSession != null && token.sessionKey.equals(maybeSession.key)) {
            return new SessionToken(token.nodeKey, maybeSession.version);
        }
        return null;
    }

    private static final class Session {
        private final String key;
        private final NodeVersion version;

        private Session(String sessionKey, NodeVersion version) {
            this.key = sessionKey;
            this.version = version;
        }

        @Override
        public String toString() {
            return key + " (v" + version.format() + ")";
        }
    }

}
