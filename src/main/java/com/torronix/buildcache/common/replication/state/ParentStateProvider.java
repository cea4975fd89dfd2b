/*
 * Builds a fresh ParentState on each get call from the parent session view's current session info,
 * plus the catalog manager's last sync time. When the view has no session info, the shared EMPTY
 * instance is returned. Nothing is cached, so each call rereads both sources.
 */
package com.torronix.buildcache.common.replication.state;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.parent.ParentSessionView;
import com.torronix.buildcache.common.replication.CatalogManager;
import com.torronix.buildcache.rpc.error.RpcConnectionException;
import com.torronix.buildcache.rpc.error.RpcException;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;

import java.time.Instant;

@Singleton
public final class ParentStateProvider {

    private final ParentSessionView sessionView;
    private final CatalogManager catalogManager;

    @Inject
    public ParentStateProvider(ParentSessionView sessionView, CatalogManager catalogManager) {
        this.sessionView = sessionView;
        this.catalogManager = catalogManager;
    }

    public ParentState get() {
        return sessionView
            .getSessionInfo()
            .map(this::toParentState)
            .orElse(ParentState.EMPTY);
    }

    /**
     * parentSetAt is the session info's establishment time, while inSyncAt comes from the catalog
     * manager rather than the session. Error time and sign-in failure are both null when there is
     * no last error.
     */
    private ParentState toParentState(ParentSessionView.SessionInfo state) {
        return new ParentState(
            state.getConnectionSpec().parentKey,
            state.getEstablishedAt(),
            state.getSession().isPresent(),
            isPreemptiveUnsupported(state),
            catalogManager.getLastSyncTime().orElse(null),
            state.getLastError().map(e -> e.since).orElse(null),
            state.getLastError().map(e -> e.signInFailure).orElse(null),
            errorTypeOf(state)
        );
    }

    /**
     * The connection check comes before the general RPC check, so an exception that is both kinds
     * is reported as NETWORK. A last error with a null exception yields null, the same as having
     * no error at all, because Optional.map turns the null into empty.
     */
    private static ParentState.ErrorType errorTypeOf(ParentSessionView.SessionInfo state) {
        return state.getLastError().map(error -> {
            Exception exception = error.exception;
            if (exception == null) {
                return null;
            } else if (exception instanceof RpcConnectionException) {
                return ParentState.ErrorType.NETWORK;
            } else if (exception instanceof RpcException) {
                return ParentState.ErrorType.RPC;
            } else {
                return ParentState.ErrorType.OTHER;
            }
        }).orElse(null);
    }

    /**
     * False when there is no session, even if the spec asks for preemptive replication; with a
     * session it is true only when the spec asks for it and the session's node version lacks V2
     * support.
     */
    private boolean isPreemptiveUnsupported(ParentSessionView.SessionInfo state) {
        return state.getSession()
            .map(session -> state.getConnectionSpec().preemptiveReplication
                && !CatalogManager.supportsV2(session.nodeVersion))
            .orElse(false);
    }

}
