/*
 * Builds and starts forked Ratpack executions that carry logging context. The builder collects the
 * calling class, a description, and optional completion and error handlers. The start method
 * checks that the class and description are set, then copies the caller's request id into the new
 * execution's MDC along with a fresh execution id. It installs either the given error handler or a
 * default one that logs under the calling class's logger.
 */
package com.torronix.ratpack.concurrency;

import java.util.Optional;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ratpack.exec.ExecStarter;
import ratpack.exec.Execution;
import ratpack.exec.Operation;
import ratpack.func.Action;
import ratpack.handling.RequestId;

import com.torronix.ratpack.ids.UniqueId;

public final class Fork {

    public final static class ForkBuilder {

        private Class<?> forkSite;
        private String description;
        private Action<? super Execution> onComplete;
        private Action<? super Throwable> onError;

        private ForkBuilder() {
        }

        public ForkBuilder forkSite(Class<?> forkSite) {
            this.forkSite = forkSite;
            return this;
        }

        public ForkBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ForkBuilder onComplete(Action<? super Execution> onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public ForkBuilder onError(Action<? super Throwable> onError) {
            this.onError = onError;
            return this;
        }

        public void run(Operation operation) {
            // The operation is subscribed inside the new execution, so it runs there rather than
            // in the caller's execution.
            start(e -> operation.then());
        }

        public void start(Action<? super Execution> action) {
            if (forkSite == null) {
                throw new IllegalStateException("ForkSite must not be null");
            }
            if (description == null) {
                throw new IllegalStateException("Description must not be null");
            }

            // Read before forking, while the current execution, if there is one, is still
            // reachable. It is empty outside an execution or when no RequestId is registered.
            Optional<RequestId> requestId = Execution.currentOpt().flatMap(e -> e.maybeGet(RequestId.class));

            ExecStarter execStarter = Execution.fork()
                .onStart(e -> {
                    requestId.ifPresent(r -> MDC.put("spawningRequestId", r.toString()));
                    MDC.put("executionId", UniqueId.random().getValue());
                });

            if (onError == null) {
                // The description is copied so the default handler logs the value it had when
                // start was called, even if the builder is changed afterwards.
                String description = this.description;
                execStarter.onError(t -> LoggerFactory.getLogger(forkSite).error("Forked operation '{}' failed", description, t));
            } else {
                execStarter.onError(onError);
            }

            if (onComplete != null) {
                execStarter.onComplete(onComplete);
            }

            execStarter.start(action);
        }
    }

    public static ForkBuilder builder(Class<?> forkSite, String description) {
        return new ForkBuilder().forkSite(forkSite).description(description);
    }

    private Fork() {
    }
}
