/*
 * Identifies a session by a node key and a session key, carried as one colon-joined string in
 * RpcSessionToken. parse reads that string and join writes it.
 */
package com.torronix.buildcache.common.session;

import com.google.common.base.Objects;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;

import java.util.Optional;

public final class SessionKey {

    public final String nodeKey;
    public final String sessionKey;

    private SessionKey(String nodeKey, String sessionKey) {
        this.nodeKey = nodeKey;
        this.sessionKey = sessionKey;
    }

    public static SessionKey of(String nodeKey, String sessionKey) {
        return new SessionKey(nodeKey, sessionKey);
    }

    public static Optional<SessionKey> fromToken(RpcSessionToken token) {
        return parse(token.value);
    }

    public static Optional<SessionKey> parse(String value) {
        if (value == null || value.isEmpty())
            return Optional.empty();

        // The limit of 2 splits at the first colon only, so "n:s:x" gives node n and session
        // "s:x", and "n:" gives an empty session key.
        String[] parts = value.split(":", 2);
        // A value with no colon yields empty rather than throwing.
        if (parts.length == 1)
            return Optional.empty();
        else
            return Optional.of(new SessionKey(parts[0], parts[1]));
    }

    public String toKeyString() {
        return join(nodeKey, sessionKey);
    }

    public RpcSessionToken toToken() {
        return new RpcSessionToken(join(nodeKey, sessionKey));
    }

    /**
     * Comes back unchanged through parse only when nodeKey has no colon, since parse splits at the
     * first one.
     */
    public static String join(String nodeKey, String sessionKey) {
        return nodeKey + ":" + sessionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionKey that = (SessionKey) o;
        return Objects.equal(nodeKey, that.nodeKey) &&
               Objects.equal(sessionKey, that.sessionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeKey, sessionKey);
    }
}
