package com.torronix.buildcache.common.parent;

import com.google.common.base.Objects;
import com.torronix.buildcache.rpc.shared.NodeParent_1;

import java.net.URI;

/**
 * What this node needs to sign in to its parent: its own key with the secret the parent knows it
 * by, and the parent's key and address. Two specs with equal values are the same connection, so
 * setting an equal spec again keeps the current session.
 */
public final class ConnectionSpec {

    public final String localKey;
    public final String secret;
    public final String parentKey;
    public final URI parentAddress;
    /**
     * When set, each entry the parent adds is copied to this node as soon as it is announced.
     */
    public final boolean preemptiveReplication;

    public ConnectionSpec(String localKey, String secret, String parentKey, URI parentAddress, boolean preemptiveReplication) {
        this.localKey = localKey;
        this.secret = secret;
        this.parentKey = parentKey;
        this.parentAddress = parentAddress;
        this.preemptiveReplication = preemptiveReplication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionSpec that = (ConnectionSpec) o;
        return preemptiveReplication == that.preemptiveReplication &&
               Objects.equal(localKey, that.localKey) &&
               Objects.equal(secret, that.secret) &&
               Objects.equal(parentKey, that.parentKey) &&
               Objects.equal(parentAddress, that.parentAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localKey, secret, parentKey, parentAddress, preemptiveReplication);
    }

    @Override
    public String toString() {
        // The secret is never printed in full; see NodeParent_1.maskedSecret.
        return "ConnectionSpec{" +
            "localKey:" + localKey +
            ", secret:" + NodeParent_1.maskedSecret(secret) +
            ", parentKey:" + parentKey +
            ", parentAddress:" + parentAddress +
            ", preemptiveReplication:" + preemptiveReplication +
            '}';
    }
}
