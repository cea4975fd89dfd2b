/*
 * Funnels queued node-to-controller RPCs through one queue and one worker loop, signing in on
 * demand and retrying failures with a backoff delay. A caller of call() gets a promise that a
 * queued entry completes. drain() starts at most one forked loop, and that loop keeps running the
 * throttled processQueue step while hasPendingWork() reports something to do. Each step signs in
 * when the current session has no token, sends the oldest queued request, or, once a stop may
 * proceed, fails the rest of the queue and releases the stop. A failed step is mapped to a
 * ControllerConnectionStatus and run again after a delay. signIn() and onStop() change the shared
 * session or stop state and then call drain() so the loop picks up the change.
 */
package com.torronix.buildcache.node.controller.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.buildcache.common.backoff.Backoff;
import com.torronix.buildcache.common.version.NodeVersion;
import com.torronix.buildcache.common.version.VersionHolder;
import com.torronix.buildcache.core.store.eviction.EvictionStore;
import com.torronix.buildcache.node.ConsoleLog;
import com.torronix.buildcache.node.config.NodeSettingsManager;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.buildcache.rpc.error.RpcConnectionException;
import com.torronix.buildcache.rpc.error.RpcErrorResponse;
import com.torronix.buildcache.rpc.error.RpcErrorResponseException;
import com.torronix.buildcache.rpc.error.RpcResponseException;
import com.torronix.buildcache.rpc.error.RpcUnexpectedResponseException;
import com.torronix.buildcache.rpc.meta.RpcDescriptor;
import com.torronix.buildcache.rpc.meta.RpcSessionToken;
import com.torronix.buildcache.rpc.meta.client.RpcClient;
import com.torronix.buildcache.rpc.node2controller.CheckIn_1;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerEndpoints;
import com.torronix.buildcache.rpc.node2controller.Node2ControllerSignIn_1;
import com.torronix.ratpack.concurrency.Fork;
import com.torronix.ratpack.util.Lifecycle;
import com.torronix.ratpack.validation.Validator;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Deque;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ratpack.exec.Downstream;
import ratpack.exec.Operation;
import ratpack.exec.Promise;
import ratpack.exec.Throttle;
import ratpack.func.Action;
import ratpack.service.DependsOn;
import ratpack.service.StopEvent;
import ratpack.util.Exceptions;

/**
 * One instance per injector; it depends on the settings manager and eviction store services, so
 * those start before it and stop after it.
 */
@Singleton
@DependsOn({NodeSettingsManager.class, EvictionStore.class})
final class ControllerConnection implements ControllerClient, Lifecycle.LifecycleListener {

    private static final Logger LOG = LoggerFactory.getLogger(ControllerConnection.class);
    // Shared error given to every request still queued when a stop proceeds; without a stack
    // trace, reusing it is cheap.
    private static final ControllerClientException SHUTTING_DOWN_ERROR = new ControllerClientException("Application is shutting down");
    // An error that is an instance of one of these types (subclasses included) makes a forwarded
    // request transient, so it is requeued rather than failed unless a stop is pending.
    private final static Set<Class<? extends Throwable>> TRANSIENT_ERROR_TYPES = ImmutableSet.of(
        RpcConnectionException.class,
        RpcUnexpectedResponseException.class,
        RpcResponseException.class
    );

    private final RpcClient rpcClient;
    private final Clock clock;
    private final Validator validator;
    private final NodeVersion nodeVersion;
    private final Duration shutdownGracePeriod;

    // Pending caller requests in arrival order; a request that fails transiently is pushed back at
    // the head, so it goes out again before newer ones.
    private final Deque<QueuedRequest<?, ?>> requestQueue = new ConcurrentLinkedDeque<>();

    // Size one: the drain step and signIn(NodeRegistrationSettings) share it, so a session is
    // never replaced while a step is using it.
    private final Throttle throttle = Throttle.ofSize(1);
    // True while a forked drain loop exists; the compare-and-set in drain() keeps it to one loop
    // at a time.
    private final AtomicBoolean draining = new AtomicBoolean();
    // Current registration and its sign-in state; null until signIn(NodeRegistrationSettings) is
    // first called, and while it is null queued requests wait.
    private final AtomicReference<Session> session = new AtomicReference<>();
    // Set by onStop; from then on isStopping() is true and each step asks canStop whether it may
    // flush the queue.
    private final AtomicReference<StopCommand> stopCommand = new AtomicReference<>();

    // One throttled, retried run of processQueue; each subscription made by scheduleDrain runs one
    // step.
    private final Promise<Void> signInOperation;

    private final ConsoleLog consoleLog;
    private final ControllerVersionChecker maxNodeVersionService;
    // Last reported connection status; written by updateStatus and read by canStop and
    // forwardRequest to tell whether the node is signed in.
    private ControllerConnectionStatus status = new ControllerConnectionStatus.Idle();

    @Inject
    ControllerConnection(
        ControllerVersionChecker maxNodeVersionService,
        RpcClient rpcClient,
        Clock clock,
        Validator validator,
        VersionHolder nodeVersion,
        ControllerClientConfig config,
        ConsoleLog consoleLog
    ) {
        // Takes the node version from the holder and builds an exponential backoff from the
        // configured maximum delay and increment; that backoff sets the delay between retried
        // steps.
        this(
            maxNodeVersionService,
            rpcClient,
            clock,
            validator,
            nodeVersion.getVersion(),
            config.shutdownGracePeriod,
            Backoff.exp(config.maxRetryDelay, config.retryDelayIncrement),
            consoleLog
        );
    }

    @VisibleForTesting
    ControllerConnection(
        ControllerVersionChecker maxNodeVersionService,
        RpcClient rpcClient,
        Clock clock,
        Validator validator,
        NodeVersion nodeVersion,
        Duration shutdownGracePeriod,
        Backoff retryDelayCalculator,
        ConsoleLog consoleLog
    ) {
        this.maxNodeVersionService = maxNodeVersionService;
        this.rpcClient = rpcClient;
        this.clock = clock;
        this.validator = validator;
        this.nodeVersion = nodeVersion;
        this.shutdownGracePeriod = shutdownGracePeriod;
        // Builds the step chain once: processQueue runs under the throttle, and an error is turned
        // into a status before being passed on to the retry.
        this.signInOperation = Operation.of(this::processQueue)
            .promise()
            .throttled(throttle)
            .onError(e -> {
                ControllerConnectionStatus newStatus;

                // A rejection from the controller or from the version check carries its failure
                // reason into the status.
                if (e instanceof SignInException) {
                    newStatus = new ControllerConnectionStatus.SignInFailure(
                        ((SignInException) e).failure
                    );
                } else if (e instanceof RpcErrorResponseException) {
                    RpcErrorResponseException errorRpcResponseException = (RpcErrorResponseException) e;
                    RpcErrorResponse.Type type = errorRpcResponseException.response.getType();
                    // Error replies from the controller are mapped by their response type.
                    switch (type) {
                        case SERVER_ERROR:
                            newStatus = new ControllerConnectionStatus.ControllerError(e.getMessage());
                            break;
                        case INVALID_REQUEST:
                        case INVALID_SESSION:
                            LOG.warn("Invalid session response, forgetting session token");
                            // Clearing the token makes needsSignIn() true, so the retried step
                            // signs in again instead of reusing the rejected token.
                            Optional.ofNullable(session.get()).ifPresent(s -> s.token = null);
                            newStatus = new ControllerConnectionStatus.SignedOut();
                            break;
                        // Other response types leave the status unchanged, but the error is still
                        // rethrown and retried.
                        default:
                            newStatus = null;
                    }
                } else if (e instanceof RpcConnectionException || RpcConnectionException.isConnectionFailure(e)) {
                    // Arrives here if the original exception was an RpcConnectionException, or if is connection failure. Both are treated as connection failures
                    newStatus = new ControllerConnectionStatus.ConnectionFailed(e);
                } else if (e instanceof RpcUnexpectedResponseException || e instanceof RpcResponseException) {
                    // Something answered, but not with a valid RPC reply, so the address is
                    // reported with the NotController status.
                    newStatus = new ControllerConnectionStatus.NotController(e);
                } else {
                    newStatus = new ControllerConnectionStatus.UnknownError(e);
                }

                if (newStatus != null) {
                    updateStatus(newStatus);
                }
                // Rethrow so that the retry below kicks in
                throw Exceptions.toException(e);
            })
            .retry(Integer.MAX_VALUE, (num, e) -> {
                // The retry count is effectively unlimited; the delay before each attempt comes
                // from the backoff for attempt number num.
                LOG.debug("Controller request error: {}", e.toString());
                return Promise.value(retryDelayCalculator.calculate(num));
            })
            .onError(e -> {
                // This should never happen, but if it does, at least log it
                LOG.error("unexpected error attempting sign-in", e);
            });

        this.consoleLog = consoleLog;
    }

    // Logs and prints only when the status really changes (by equals), but always stores the new
    // instance. Printing on SignedIn reads the current session, so that session must be non-null
    // at that point; UnknownError changes are logged with their cause.
    private void updateStatus(ControllerConnectionStatus status) {
        if (!this.status.equals(status)) {
            LOG.info("Controller connection status changed from {} to {}", this.status, status);

            if (status instanceof ControllerConnectionStatus.SignedIn) {
                String address = session.get().registration.controllerAddress.toASCIIString();
                consoleLog.stdout.println("Connected to Acme Hub server " + address + ".");
            } else if (status instanceof ControllerConnectionStatus.UnknownError) {
                LOG.error("Unknown controller connection error", ((ControllerConnectionStatus.UnknownError) status).error);
            }
        }

        this.status = status;
    }

    @Override
    public Optional<RpcSessionToken> findSession() {
        // The token is null while signed out, so this is empty even when a session exists.
        return Optional.ofNullable(session.get()).map(s -> s.token);
    }

    @Override
    public Optional<ControllerSessionInfo> findSessionInfo() {
        // Reports a session only after a check-in has set lastCheckIn and while the token is still
        // held. The returned view reads the session's fields at call time, not at creation.
        return Optional.ofNullable(session.get())
                .filter(s -> s.token != null && s.lastCheckIn != null)
                .map(s -> new ControllerSessionInfo() {
                    @Override
                    public RpcSessionToken getSessionToken() {
                        return s.token;
                    }

                    @Override
                    public Instant getTimestamp() {
                        return s.lastCheckIn;
                    }
                });
    }

    @Override
    public Operation signIn(NodeRegistrationSettings registrationSettings) {
        // Runs on the same throttle as queue steps, so the session is not swapped in the middle of
        // a step. Validation happens before the old session is replaced. The new Session has no
        // token, so the next drain signs in.
        return throttle.throttle(Operation.of(() -> {
            // Validation runs first, so invalid settings fail the operation and leave the old
            // session in place.
            validator.defaultGroups(registrationSettings);
            session.set(new Session(registrationSettings));
            updateStatus(new ControllerConnectionStatus.Connecting());
            drain();
        }).promise()).operation();
    }

    @Override
    public void onStop(StopEvent event) throws Exception {
        // The deferred promise resumes only when processQueue runs the releaser r, so the
        // execution handling the stop event stays open until the queue has been flushed.
        Promise.ofNull().defer(r -> {
            // The request time starts the shutdown grace period that gracePeriodExpired measures.
            stopCommand.set(new StopCommand(r, clock.instant()));
            drain();
        }).then(Action.noop());
    }

    @Override
    public <REQ, RES> Promise<RES> call(
        RpcDescriptor<REQ, RES> endpoint,
        REQ request
    ) {
        // pure request queueing here:
        //   - adds a queued request to the request queue
        //   - drain the request queue if not already draining
        return Promise.async(downstream -> {
            // The caller's executionId from the logging context is kept so the later send can be
            // logged under it.
            requestQueue.add(new QueuedRequest<>(endpoint, request, downstream, MDC.get("executionId")));
            drain();
        });
    }

    @Override
    public ControllerConnectionStatus getConnectionStatus() {
        return this.status;
    }

    private void drain() {
        // Only the caller that wins the compare-and-set starts a loop; others return and rely on
        // the running loop, which re-checks for work when it completes.
        if (hasPendingWork() && draining.compareAndSet(false, true)) {
            // The loop runs in its own forked execution, detached from the caller's.
            Fork.builder(getClass(), "Drain")
                    .onComplete(e -> {
                        draining.set(false);
                        // If state change during draining => need to start draining again later
                        drain();
                    })
                    .start(e -> scheduleDrain());
        }
    }

    private boolean hasPendingWork() {
        if (!requestQueue.isEmpty()) {
            // have pending work if we have someone to sign in with or if we are stopping and have a pending stop command
            return this.session.get() != null || isStopping();
        } else if (isStopping()) {
            // no queued to process,
            // indicate we have pending work if the stop command has not yet completed
            return !stopCommand.get().stopped;
        } else {
            // no queued requests, we have pending work if the session still has to sign in
            return sessionNeedsSignIn();
        }
    }

    private boolean sessionNeedsSignIn() {
        Session session = this.session.get();
        return session != null && session.needsSignIn();
    }

    private void scheduleDrain() {
        // Runs one step, then calls itself again until hasPendingWork() is false; at that point
        // the fork completes and drain() re-checks.
        if (!hasPendingWork()) {
            return;
        }
        this.signInOperation.then(r -> scheduleDrain());
    }

    private void processQueue() {
        StopCommand stopCommand = this.stopCommand.get();

        // canStop decides whether this step flushes the queue instead of doing normal work.
        if (canStop(stopCommand)) {
            // stop pending: fail all queued requests and signal that stopping is done
            QueuedRequest<?, ?> queuedRequest = requestQueue.poll();
            while (queuedRequest != null) {
                queuedRequest.downstream.error(SHUTTING_DOWN_ERROR);
                queuedRequest = requestQueue.poll();
            }

            // The stopped flag makes the release happen only once even if later steps reach this
            // branch; with an empty queue it also ends hasPendingWork().
            if (!stopCommand.stopped) {
                stopCommand.stopped = true;
                stopCommand.signalStopped.run();
            }
        } else {

            Session session = this.session.get();
            if (session != null) {
                // Each step does one thing: sign in when the token is missing, otherwise send at
                // most one queued request. With no session the step does nothing.
                if (session.needsSignIn()) {
                    signIn(session);
                } else {
                    QueuedRequest<?, ?> request = requestQueue.poll();
                    if (request != null) {
                        forwardRequest(session, request);
                    }
                }
            }
        }
    }

    private boolean canStop(StopCommand stopCommand) {
        if (stopCommand == null) {
            return false;
        }

        // While not signed in, a stop proceeds at once, because queued requests could not be sent
        // anyway.
        if (!(status instanceof ControllerConnectionStatus.SignedIn)) {
            return true;
        }

        // While signed in, the stop waits for the queue to empty or for the grace period to pass.
        return requestQueue.isEmpty() || stopCommand.gracePeriodExpired();
    }

    private boolean isTransient(Throwable e) {
        // An INVALID_REQUEST reply is the one error response type that is not transient; every
        // other error response type, and each listed exception type, counts as transient.
        return isRetryableRpcError(e) ||
            Iterables.any(TRANSIENT_ERROR_TYPES, c -> c.isInstance(e));
    }

    private boolean isRetryableRpcError(Throwable e) {
        return e instanceof RpcErrorResponseException && ((RpcErrorResponseException) e).response.getType() != RpcErrorResponse.Type.INVALID_REQUEST;
    }

    // Sends one queued request with the session's token and completes the caller's promise with
    // the reply or the error.
    private <REQ, RES> void forwardRequest(Session session, QueuedRequest<REQ, RES> request) {
        sendRequest(session, request)
            .onError(e -> {
                // The request's execution id is in the logging context only while the send is in
                // progress, and is removed on both outcomes.
                MDC.remove("requestExecutionId");
                // Transient errors are requeued unless a stop is pending; anything else, such as
                // an INVALID_REQUEST reply, fails the caller at once.
                if (isTransient(e)) {
                    if (!isStopping()) {
                        // Putting the request back at the head keeps arrival order; rethrowing
                        // passes the error on instead of completing the caller.
                        requestQueue.addFirst(request);
                        throw Exceptions.toException(e);

                    } else {
                        // Transient errors that occur whilst stopping are not retried
                        request.downstream.error(new ControllerClientException(
                            "Error occurred while application stopping", e
                        ));
                    }
                } else {
                    // Not transient error
                    request.downstream.error(new ControllerClientException("Non transient error occurred", e));
                }
            })
            .onYield(() -> MDC.put("requestExecutionId", request.executionId))
            .then(res -> {
                // we may have recovered from an old sign-in failure, a request won't succeed if we are not signed in (and happy with the version)
                if (!(status instanceof ControllerConnectionStatus.SignedIn)) {
                    updateStatus(new ControllerConnectionStatus.SignedIn(session.nodePageAddress));
                }

                MDC.remove("requestExecutionId");
                request.downstream.success(res);
            });
    }

    private boolean isStopping() {
        return stopCommand.get() != null;
    }

    // Checks the controller's maximum supported node version before sending credentials; a token
    // stays on the session only after sign-in and the following check-in both succeed.
    private void signIn(Session session) {
        maxNodeVersionService
            .checkVersion(session.registration.controllerAddress, nodeVersion.major)
            .flatMap(mightSupport -> {
                    // A false result ends here with UNSUPPORTED_VERSION, which the step's error
                    // handler turns into a SignInFailure status.
                    if (!mightSupport) {
                        throw new SignInException(Node2ControllerSignIn_1.Response.Failure.UNSUPPORTED_VERSION);
                    }
                    Node2ControllerSignIn_1.Request request = new Node2ControllerSignIn_1.Request(
                        session.registration.address.toASCIIString(),
                        session.registration.key,
                        session.registration.secret,
                        nodeVersion.toVersion()
                    );

                    // The sign-in call itself is sent without a session token.
                    return rpcClient.send(session.registration.controllerAddress, Node2ControllerEndpoints.SIGN_IN, request, null);
                }
            )
            .then(signInResponse -> {
                // A reply without a token is a rejection, and its failure reason becomes the
                // status.
                if (signInResponse.token == null) {
                    throw new SignInException(signInResponse.failure);
                }

                session.nodePageAddress = signInResponse.nodePageAddress;

                // The token is stored before the check-in because the check-in must send it.
                session.token = new RpcSessionToken(signInResponse.token);
                // The check-in confirms the new token; if it fails, the token and page address are
                // cleared so the next step signs in again.
                rpcClient.send(session.registration.controllerAddress, Node2ControllerEndpoints.CHECK_IN, new CheckIn_1.Request(), session.token)
                    .onError(e -> {
                        session.token = null;
                        session.nodePageAddress = null;

                        throw Exceptions.toException(e);
                    })
                    .then(checkInResponse -> {
                        // Recording the check-in time is what lets findSessionInfo report this
                        // session.
                        session.lastCheckIn = clock.instant();
                        updateStatus(new ControllerConnectionStatus.SignedIn(session.nodePageAddress));
                    });
            });
    }

    private <REQ, RES> Promise<RES> sendRequest(Session session, QueuedRequest<REQ, RES> queuedRequest) {
        // Every forwarded request uses the session's current controller address and token.
        return rpcClient.send(session.registration.controllerAddress, queuedRequest.endpoint, queuedRequest.request, session.token);
    }

    // Sign-in state for one set of registration settings; signIn(NodeRegistrationSettings)
    // replaces the whole object.
    private static class Session {
        private final NodeRegistrationSettings registration;

        /**
         * Written by the drain steps and may be read outside the loop through findSession and
         * findSessionInfo.
         */
        private volatile URI nodePageAddress;
        private volatile RpcSessionToken token;

        /**
         * Set after each successful check-in; null until the first one.
         */
        private Instant lastCheckIn;

        private Session(NodeRegistrationSettings registration) {
            this.registration = registration;
        }

        private boolean needsSignIn() {
            return token == null;
        }
    }

    // A caller's request waiting in the queue, together with the downstream that completes the
    // caller's promise.
    private static class QueuedRequest<REQ, RES> {
        private final RpcDescriptor<REQ, RES> endpoint;
        private final REQ request;
        private final Downstream<? super RES> downstream;
        private final String executionId;

        private QueuedRequest(
            RpcDescriptor<REQ, RES> endpoint,
            REQ request,
            Downstream<? super RES> downstream,
            String executionId
        ) {
            this.endpoint = endpoint;
            this.request = request;
            this.downstream = downstream;
            this.executionId = executionId;
        }
    }

    // A non-static inner class, so gracePeriodExpired can use the connection's clock and grace
    // period.
    private class StopCommand {
        private final Runnable signalStopped;
        private final Instant requestedAt;
        /**
         * Set by processQueue once signalStopped has run.
         */
        private boolean stopped;

        private StopCommand(Runnable signalStopped, Instant requestedAt) {
            this.signalStopped = signalStopped;
            this.requestedAt = requestedAt;
        }

        private boolean gracePeriodExpired() {
            // The comparison is strict: with a 10 second grace period and a stop requested at 100
            // s, a check at 110 s gives false and a check at 111 s gives true.
            return requestedAt.isBefore(clock.instant().minus(shutdownGracePeriod));
        }
    }

    // Carries a sign-in failure reason from signIn(Session) to the status mapping set up in the
    // constructor.
    private static class SignInException extends RuntimeException {
        private final Node2ControllerSignIn_1.Response.Failure failure;

        private SignInException(Node2ControllerSignIn_1.Response.Failure failure) {
            this.failure = failure;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            // no stack trace is captured
            return this;
        }
    }
}
