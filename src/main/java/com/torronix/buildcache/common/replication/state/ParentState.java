/*
 * Immutable snapshot of this node's link to its parent: which parent it uses and since when,
 * whether a session exists, whether preemptive replication is unsupported, when the catalog was
 * last in sync, and details of the last error. Every field is final and set once by the
 * constructor. ParentStateProvider builds a new instance on each call to its get method.
 */
package com.torronix.buildcache.common.replication.state;

import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;

import java.time.Instant;

import javax.annotation.Nullable;

public final class ParentState {

    public enum ErrorType {
        NETWORK,
        RPC,
        OTHER
    }

    /**
     * ParentStateProvider returns this when there is no session info; every nullable field is null
     * and both flags are false.
     */
    public static final ParentState EMPTY = new ParentState(null, null, false, false, null, null, null, null);

    @Nullable
    public final String parentKey;
    @Nullable
    public final Instant parentSetAt;

    public final boolean hasSession;

    /**
     * True only when a session exists, the connection spec asks for preemptive replication, and the
     * session's version does not support V2.
     */
    public final boolean preemptiveUnsupported;

    @Nullable
    public final Instant inSyncAt;

    @Nullable
    public final Instant errorSince;

    @Nullable
    public final Node2NodeSignIn_1.Response.Failure signInFailure;

    /**
     * Derived from the last error's exception; null when there is no last error or when that error
     * carries no exception.
     */
    @Nullable
    public final ErrorType lastErrorType;

    public ParentState(@Nullable String parentKey,
                       @Nullable Instant parentSetAt,
                       boolean hasSession,
                       boolean preemptiveUnsupported,
                       @Nullable Instant inSyncAt,
                       @Nullable Instant errorSince,
                       @Nullable Node2NodeSignIn_1.Response.Failure signInFailure,
                       @Nullable ErrorType lastErrorType) {
        this.parentKey = parentKey;
        this.parentSetAt = parentSetAt;
        this.hasSession = hasSession;
        this.preemptiveUnsupported = preemptiveUnsupported;
        this.inSyncAt = inSyncAt;
        this.errorSince = errorSince;
        this.signInFailure = signInFailure;
        this.lastErrorType = lastErrorType;
    }

}
