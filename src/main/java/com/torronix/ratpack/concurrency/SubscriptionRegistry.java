/*
 * Wraps reactive-streams publishers so that shutdown can end every live subscription. Each tracked
 * subscription registers a finish action in a shared concurrent set. On stop, the registry marks
 * itself stopped and runs every registered action, which completes the downstream and cancels the
 * upstream. A per-subscription finished flag lets only one terminal signal reach the downstream
 * and drops later items, whether the end came from the upstream, a downstream cancel or shutdown.
 */
package com.torronix.ratpack.concurrency;

import com.google.inject.Singleton;

import com.torronix.ratpack.util.Lifecycle.LifecycleListener;

import io.netty.util.internal.ConcurrentSet;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.service.StopEvent;

/**
 * Tracks stream subscriptions and on application shutdown will cause the downstream stream to complete so it is
 * not waiting on upstream subscribers.
 */
@Singleton
public final class SubscriptionRegistry implements LifecycleListener {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionRegistry.class);

    /**
     * Holds one finish action per live tracked subscription; an entry leaves on completion, error,
     * cancel or shutdown.
     */
    private final Set<Runnable> subscriptions = new ConcurrentSet<>();
    /**
     * Set before the registered actions run, so a subscription that arrives during or after
     * shutdown finishes itself in onSubscribe.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    public <T> Publisher<T> track(Publisher<T> publisher) {
        return downstreamSubscriber -> publisher.subscribe(
            new Subscriber<T>() {

                private Subscription subscription;
                private final AtomicBoolean finished = new AtomicBoolean();

                private final Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        // The compare-and-set makes this run at most once, even if both shutdown
                        // and onSubscribe call it. The downstream is completed before the upstream
                        // is cancelled.
                        if (finished.compareAndSet(false, true)) {
                            downstreamSubscriber.onComplete();
                            subscription.cancel();
                            subscriptions.remove(this);
                        }
                    }
                };

                @Override
                public void onSubscribe(Subscription s) {
                    // Stored before the downstream sees the wrapper, because the downstream may
                    // call request straight away from its own onSubscribe.
                    this.subscription = s;
                    downstreamSubscriber.onSubscribe(new Subscription() {
                        @Override
                        public void request(long n) {
                            subscription.request(n);
                        }

                        @Override
                        public void cancel() {
                            // so that no more events should be passed to the downstream subscriber
                            finished.set(true);
                            // remove from the subscription set
                            subscriptions.remove(finish);
                            // cancel the underlying subscription
                            subscription.cancel();
                        }
                    });
                    subscriptions.add(finish);
                    // A downstream that cancelled inside its onSubscribe removed finish before it
                    // was added.
                    if (finished.get()) {
                        subscriptions.remove(finish);
                    }

                    // Shutdown sets stopped before running the set, so either that pass sees this
                    // action or this check sees stopped. The finished flag makes a double run
                    // harmless.
                    if (stopped.get()) {
                        finish.run();
                    }
                }

                @Override
                public void onNext(T t) {
                    // Items that arrive after a cancel or shutdown are dropped.
                    if (!finished.get()) {
                        downstreamSubscriber.onNext(t);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    if (finished.compareAndSet(false, true)) {
                        subscriptions.remove(finish);
                        downstreamSubscriber.onError(t);
                    }
                }

                @Override
                public void onComplete() {
                    if (finished.compareAndSet(false, true)) {
                        subscriptions.remove(finish);
                        downstreamSubscriber.onComplete();
                    }
                }
            }
        );
    }

    @Override
    public void onStop(StopEvent event) {
        if (log.isInfoEnabled()) {
            int size = subscriptions.size();
            if (size > 0) {
                log.info("Cancelling {} stream subscriptions due to shutdown", size);
            }
        }
        stopped.set(true);
        subscriptions.forEach(Runnable::run);
    }
}
