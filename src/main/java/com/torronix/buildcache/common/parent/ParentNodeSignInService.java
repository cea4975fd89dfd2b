/*
 * Keeps this node signed in with a parent node and sends RPCs to the parent over that session. One
 * ConnectionState in an atomic reference is the shared state: updateConnectionSpec installs, keeps
 * or clears it, poll signs in while it has no session and then notifies listeners, and sendRequest
 * attaches its token. If the parent reports an invalid session, the state is swapped for a fresh
 * one with the same spec, so the next poll signs in again. Failures are recorded on the state for
 * getSessionInfo, and sign-in log output is rate-limited.
 */
package com.torronix.buildcache.common.parent;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.common.version.VersionHolder;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.client.RpcClient;
import com.torronix.buildcache.rpc.node2node.Node2NodeEndpoints;
import com.torronix.buildcache.rpc.node2node.Node2NodeSignIn_1;
import com.torronix.ratpack.util.Lifecycle;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.exec.Promise;
import ratpack.util.Exceptions;

/**
 * Maintains a signed-in session with the parent node.
 * <p>
 * While the current connection has no session, sign-in is attempted periodically.
 * Listeners are notified when the session is established or invalidated.
 */
@Singleton
final class ParentNodeSignInService extends Lifecycle.PollingService implements ParentNodeClient, ParentSessionView {

    private static final Logger log = LoggerFactory.getLogger(ParentNodeSignInService.class);

    /**
     * Null means no parent is set. A new spec or an invalid session swaps in a new object, so code
     * holding an older state compares by identity to see whether it is still current.
     */
    private final AtomicReference<ConnectionState> sessionState = new AtomicReference<>();
    private final ParentNodeListenerBroadcaster listenerBroadcaster;
    private final RpcClient rpcClient;
    private final Clock clock;
    private final ParentNodeSessionConfig config;
    /**
     * This node's own version, sent at sign-in; the parent's version lives on ParentSession.
     */
    private final NodeVersion nodeVersion;

    /**
     * Time of the last logged sign-in error, shared across states so the rate limit carries over
     * when the state is replaced.
     */
    private Instant lastErrorLogTime;

    @Inject
    ParentNodeSignInService(ExecController execController,
                            ParentNodeSessionConfig config,
                            ParentNodeListenerBroadcaster listenerBroadcaster,
                            RpcClient rpcClient,
                            Clock clock,
                            VersionHolder versionHolder) {
        super(execController, config.signInFrequency);
        this.listenerBroadcaster = listenerBroadcaster;
        this.rpcClient = rpcClient;
        this.clock = clock;
        this.config = config;
        this.nodeVersion = versionHolder.getVersion();
    }

    @Override
    public void updateConnectionSpec(@Nullable ConnectionSpec spec) {
        if (spec == null) {
            // invalidate the existing session
            ConnectionState previous = sessionState.getAndSet(null);
            // Listeners get null only when a state existed, so clearing twice notifies once.
            if (previous != null) {
                notifyListener(null);
            }
        } else {
            // An equal spec keeps the existing state with its session and error history. A
            // different spec gets a fresh state with no session, which the next poll signs in.
            // Listeners are not called here; they hear of the new session after that sign-in.
            sessionState.getAndAccumulate(new ConnectionState(spec), (prev, next) -> {
                if (prev != null && prev.connectionSpec.equals(next.connectionSpec)) {
                    return prev;
                }
                return next;
            });
        }
    }

    /**
     * Used after the parent rejects a session token: the fresh state has the same spec and no
     * session, so poll signs in again. Listeners are not told about the lost session.
     */
    @VisibleForTesting
    void refreshState(ConnectionState state) {
        // since session invalidation goes through several async updates
        // we need to perform a CAS to make sure we are only invalidating the state we intended
        sessionState.updateAndGet(currentState -> currentState == state
                ? new ConnectionState(state.connectionSpec)
                : currentState
        );
    }

    private void notifyListener(ConnectionState state) {
        listenerBroadcaster.notifyListeners(state == null ? null : state.session);
    }

    @Override
    public Optional<SessionInfo> getSessionInfo() {
        return Optional.ofNullable(sessionState.get());
    }

    /**
     * One connection to a parent: its spec, creation time, the session once sign-in succeeds, and
     * the current run of failures.
     */
    @VisibleForTesting
    final class ConnectionState implements SessionInfo {

        /**
         * Set when the state is built, so getEstablishedAt is when this spec was installed or
         * refreshed, not when sign-in succeeded.
         */
        private final Instant createdAt = clock.instant();
        private final ConnectionSpec connectionSpec;

        /**
         * Written only by poll after a successful sign-in; once it is non-null, poll never signs
         * this state in again.
         */
        private ParentSession session;
        // all writes are performed in a synchronized block
        private SessionInfo.SignInFailureRecord lastError;

        private ConnectionState(ConnectionSpec connectionSpec) {
            this.connectionSpec = connectionSpec;
        }

        @Override
        public ConnectionSpec getConnectionSpec() {
            return connectionSpec;
        }

        @Override
        public Instant getEstablishedAt() {
            return createdAt;
        }

        @Override
        public Optional<ParentSession> getSession() {
            return Optional.ofNullable(session);
        }

        @Override
        public Optional<SessionInfo.SignInFailureRecord> getLastError() {
            return Optional.ofNullable(lastError);
        }

        private void clearError() {
            recordFailure(null, null);
        }

        /**
         * since stays at the first failure of a run and latest moves forward. For example,
         * failures at t=0s and t=3s give since=0s and latest=3s. Only the newest failure or
         * exception is kept.
         */
        private synchronized void recordFailure(Node2NodeSignIn_1.Response.Failure signInFailure, Exception exception) {
            if (signInFailure == null && exception == null) {
                // take a shortcut and just clear the error information
                lastError = null;
            } else {
                Instant now = clock.instant();
                if (lastError == null) {
                    // no history so far, we keep a single record
                    lastError = new SessionInfo.SignInFailureRecord(now, now, signInFailure, exception);
                } else {
                    // extend the error history
                    lastError = new SessionInfo.SignInFailureRecord(lastError.since, now, signInFailure, exception);
                }
            }
        }
    }

    /**
     * Allows a log line if none was logged yet or more than connectionErrorLogFrequency has
     * passed, then restarts the window. With the 5 minute default, errors at 0:00, 2:00 and 5:01
     * are logged at 0:00 and 5:01 only.
     */
    private boolean shouldLogError() {
        Instant now = clock.instant();
        boolean should = lastErrorLogTime == null
                || now.isAfter(lastErrorLogTime.plus(config.connectionErrorLogFrequency));
        if (should) {
            lastErrorLogTime = now;
        }
        return should;
    }

    @Override
    protected void poll() {
        // Without a spec, or once a session exists, poll does nothing.
        ConnectionState state = sessionState.get();
        if (state == null) {
            return;
        }
        if (state.session == null) {
            ConnectionSpec connectionSpec = state.connectionSpec;
            String parentKey = state.connectionSpec.parentKey;
            URI parentAddress = state.connectionSpec.parentAddress;
            Node2NodeSignIn_1.Request request = new Node2NodeSignIn_1.Request(connectionSpec.localKey, connectionSpec.secret, nodeVersion.toVersion());
            // The token is null here because the state has no session. On errors, doSendRequest
            // has already recorded the exception before this onError runs.
            doSendRequest(Node2NodeEndpoints.SIGN_IN, request, state)
                    .onError(e -> {
                        if (shouldLogError()) {
                            log.error("Sign in with parent node '{}' @ {} failed with error", parentKey, parentAddress, e);
                        }
                    })
                    .then(response -> {
                        // A failure response is a reply, not an error, so it is recorded here
                        // rather than in doSendRequest.
                        if (response.hasFailure()) {
                            state.recordFailure(response.failure, null);
                            if (shouldLogError()) {
                                log.warn("Sign in with parent node '{}' failed with {}", parentKey, response.failure);
                            }
                        } else {
                            log.info("Sign in with parent node '{}' succeeded", parentKey);
                            state.clearError();
                            // clearError runs first, so a signed-in state reports no last error.
                            // The token and the parent's version come from the response.
                            state.session = new ParentSession(connectionSpec, clock.instant(), new RpcSessionToken(response.sessionToken), NodeVersion.from(response.version));
                            // only notify listeners for the current connection
                            if (sessionState.get() == state) {
                                notifyListener(state);
                            }
                        }
                    });
        }
    }

    /**
     * Sends one RPC to the state's parent, with the session token when there is one. Errors are
     * recorded on that same state and then rethrown, so callers still see them.
     */
    private <REQ, RES> Promise<RES> doSendRequest(RpcDescriptor<REQ, RES> descriptor, REQ request, ConnectionState state) {
        return rpcClient.send(
                state.connectionSpec.parentAddress,
                descriptor,
                request,
                Optional.ofNullable(state.session).map(s -> s.sessionToken).orElse(null)
        ).onError(e -> {
            Exception exception = Exceptions.toException(e);
            // Only an invalid-session error on a signed-in state triggers a refresh; other errors
            // leave the session in place.
            if (state.session != null && RpcErrorResponseException.isInvalidSession(e)) {
                refreshState(state);
            }
            state.recordFailure(null, exception);
            throw exception;
        });
    }

    /**
     * Send a request to the parent node with which this node holds a signed-in session.
     * If there is no session, the promise yields an empty optional.
     */
    @Override
    public <REQ, RES> Promise<Optional<NodeResponse<RES>>> sendRequest(RpcDescriptor<REQ, RES> descriptor, REQ request) {
        // flatten defers reading sessionState until the promise runs, so the state current at
        // execution is used, not the one at call time.
        return Promise
                .flatten(() -> {
                    ConnectionState state = sessionState.get();
                    if (state == null || state.session == null) {
                        // ofNull turns into Optional.empty in the final map; a successful reply is
                        // wrapped with the parent's key.
                        return Promise.ofNull();
                    }
                    return doSendRequest(descriptor, request, state)
                            .map(r -> new NodeResponse<>(state.connectionSpec.parentKey, r))
                            .next(r -> state.clearError());
                })
                .map(Optional::ofNullable);
    }

    @Override
    public Optional<NodeVersion> getNodeVersion() {
        // Returns the parent's version from the current session; empty while no spec is set or
        // sign-in has not yet succeeded.
        return Optional.ofNullable(sessionState.get())
                .map(s -> s.session)
                .map(s -> s.nodeVersion);
    }
}
