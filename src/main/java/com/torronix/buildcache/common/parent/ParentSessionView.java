/*
 * Exposes the parent connection state for inspection and lets callers set or clear the parent to
 * connect to.
 */
package com.torronix.buildcache.common.parent;

import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Provides more detailed insight into parent connection state.
 */
public interface ParentSessionView {
    /**
     * In the sign-in service, null drops the current state, and a spec equal to the current one
     * keeps its session.
     */
    void updateConnectionSpec(@Nullable ConnectionSpec spec);

    Optional<SessionInfo> getSessionInfo();

    interface SessionInfo {
        ConnectionSpec getConnectionSpec();

        Instant getEstablishedAt();

        Optional<ParentSession> getSession();

        Optional<SignInFailureRecord> getLastError();

        /**
         * Describes a run of sign-in failures with no success between them: since is when the run
         * began, latest is the most recent failure, and the nullable fields hold only that latest
         * cause.
         */
        final class SignInFailureRecord {

            public final Instant since;
            public final Instant latest;
            @Nullable
            public final Node2NodeSignIn_1.Response.Failure signInFailure;
            @Nullable
            public final Exception exception;

            public SignInFailureRecord(Instant since, Instant latest, Node2NodeSignIn_1.Response.Failure signInFailure, Exception exception) {
                this.since = since;
                this.latest = latest;
                this.signInFailure = signInFailure;
                this.exception = exception;
            }
        }
    }
}
